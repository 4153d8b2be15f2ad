package standin;

import MiveVia.API.BACtrackAPI;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the API key server: an HTTP server on 127.0.0.1, at a free port, that refuses every
 * key, as a licence server's stand-in must. start() points BACtrackAPI's key-server setting at it.
 */
public final class KeyServer implements AutoCloseable {
    private final HttpServer server;

    private KeyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] reason = "API key refused".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, reason.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reason);
            }
        });
        server.start();
    }

    public static KeyServer start() throws IOException {
        KeyServer keyServer = new KeyServer();
        System.setProperty(BACtrackAPI.KEY_SERVER_PROPERTY,
            "http://127.0.0.1:" + keyServer.server.getAddress().getPort() + "/");
        return keyServer;
    }

    @Override
    public void close() {
        System.clearProperty(BACtrackAPI.KEY_SERVER_PROPERTY);
        server.stop(0);
    }
}
