/*
 * Frames outgoing messages and validates and dispatches incoming ones for a serial breath-testing
 * protocol, reporting results through a listener. buildFrame wraps a message in marker bytes with
 * a length byte and an XOR checksum. isValidFrame checks an incoming length-body-checksum message,
 * and dispatchMessage routes its body by command byte to the status, use-count or error handling.
 * Status handling shares one lazily created main-looper Handler whose queued timeout reports a
 * disconnect if the next status arrives too late. Most status cases clear that handler first, and
 * some re-arm it.
 */
package MiveVia.VIO;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import MiveVia.API.BacTrackListener;
import MiveVia.Utilities.BluetoothUtils;

import breath.legacy.CommandBytes;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class VioProtocol {

    private static final String TAG = "Messaging_VIO";

    /**
     * Static and shared by every call, so a timeout queued by one status message is cancelled or
     * replaced by the next; created only through getHandler.
     */
    static Handler mainHandler;

    /**
     * Writes into a fixed 20-byte buffer; a message too long to fit makes ByteBuffer.put throw
     * BufferOverflowException, and shorter messages leave zero padding after the end marker.
     */
    public static byte[] buildFrame(byte[] message){

        byte[] frame = new byte[20];
        ByteBuffer frameBuffer = ByteBuffer.wrap(frame);

        //frame layout: 0x10 0x02, length, message, checksum, 0x10 0x17
        frameBuffer.put(CommandBytes.frameMarker);
        frameBuffer.put(CommandBytes.frameStart);
        frameBuffer.put((byte)message.length);
        frameBuffer.put(message);
        frameBuffer.put(computeChecksum(message));
        frameBuffer.put(CommandBytes.frameMarker);
        frameBuffer.put(CommandBytes.frameEnd);

        // Returns the whole 20-byte backing array, padding included, not just the written prefix.
        return frameBuffer.array();
    }

    /**
     * Seeds with the length and XORs in each byte, e.g. {0x81, 0x00}: 0x02 ^ 0x81 ^ 0x00 = 0x83;
     * an empty message yields 0.
     */
    private static byte computeChecksum(byte[] message){
        byte checksum;

        checksum = (byte)message.length;

        for(byte b : message){
            checksum ^= b;
        }

        return checksum;
    }

    /**
     * Drops the first byte (length) and last byte (checksum), e.g. {0x02, 0x81, 0x00, 0x83} gives
     * {0x81, 0x00}; input of three bytes or fewer yields an empty body.
     */
    private static byte[] extractBody(byte[] message){

        byte[] body = new byte[0];

        if(message.length > 3){
            body = Arrays.copyOfRange(message, 1, message.length - 1);
        }


        return body;
    }

    /**
     * Returns 0x0F unless the command is a status message, in which case it returns that status
     * byte's high nibble.
     */
    public static byte dispatchMessage(byte[] message, BacTrackListener bacTrackListener){
        byte result = 0x0F;

        byte[] messageBody = extractBody(message);
        // An empty body makes this index throw; isValidFrame rejects that case, so validation
        // belongs before dispatch.
        byte messageCommand = messageBody[0];

        Log.d(TAG, String.format("doCallbacksForMessageData Body: %s", BluetoothUtils.toHexString(messageBody)));

        switch(messageCommand){

            case (byte)0x81:        //status updates
                result = handleStatusMessage(messageBody, bacTrackListener);
                break;
            case (byte)0x83:        //use count

                handleUseCountMessage(messageBody, bacTrackListener);

                break;
            case (byte)0x82:        //error code
                bacTrackListener.BACtrackError(messageBody[1]);

                break;
            default:
                Log.d(TAG, String.format("Unknown message command: %s", BluetoothUtils.toHexString(messageBody)));
                break;
        }

        return result;
    }

    public static Handler getHandler(){
        if(mainHandler == null){
            Log.d(TAG, "creating new handler");
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }


    /**
     * Takes a body, not a frame: byte 1 picks the subtype and the value starts at byte 3.
     */
    public static void handleUseCountMessage(byte[] message, BacTrackListener bacTrackListener){
        assert(message.length > 3);

        byte messageType = message[1];

        switch(messageType){
            case (byte)0x10:
                bacTrackListener.onStatusByte(message[3]);
                break;
            case (byte)0x01:
                // Big-endian unsigned count, e.g. bytes 0x01, 0x2C give 1*256 + 44 = 300.
                bacTrackListener.BACtrackUseCount(((message[3] & 0xFF)*256) + (message[4] & 0xFF));
                break;
        }

    }

    /**
     * The low nibble of body byte 1 selects the state and the high nibble is returned, e.g. 0x35
     * gives state 5 and return value 0x30.
     */
    public static byte handleStatusMessage(byte[] message, BacTrackListener bacTrackListener){

        assert(message.length == 5);

        byte statusByte = message[1];
        byte statusCode = (byte)(statusByte & 0x0F);
        byte dataField = (byte)(statusByte & 0xF0);
        byte[] payload = Arrays.copyOfRange(message, 3, 5);

        final Handler handler = getHandler();

        final Runnable statusMessageTimeout = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "bactrack status update not received in too long, setting as disconnected");
                bacTrackListener.BACtrackDisconnected();
            }
        };

        switch(statusCode){
            case (byte)0x00:        //STATUS_UPDATE
                Log.d(TAG, "Status update!");

                // Clearing with a null token removes every queued callback on the shared handler;
                // each call builds a new Runnable, so this is how the earlier timeout gets
                // cancelled.
                handler.removeCallbacksAndMessages(null);
                bacTrackListener.onStatusUpdate();

                handler.postDelayed(statusMessageTimeout, 5000);
                break;

            case (byte)0x01:        //COUNTDOWN_UPDATE
                handler.removeCallbacksAndMessages(null);
                // Signed raw value, e.g. 8 gives (8 + 1) / 3 = 3.
                bacTrackListener.BACtrackCountdown((message[2] + 1) / 3);
                bacTrackListener.onUpdateComplete();
                break;

            // Leaves the handler untouched, so any timeout already queued keeps running.
            case (byte)0x02:
                bacTrackListener.BACtrackStart();
                bacTrackListener.onUpdateComplete();
                break;

            case (byte)0x03:
                bacTrackListener.BACtrackBlow(0);
                bacTrackListener.onUpdateComplete();
                handler.removeCallbacksAndMessages(null);
                // Re-armed with 10 s rather than 5 s.
                handler.postDelayed(statusMessageTimeout, 10000);
                break;

            case (byte)0x04:

                bacTrackListener.BACtrackAnalyzing();
                bacTrackListener.onUpdateComplete();
                handler.removeCallbacksAndMessages(null);

                handler.postDelayed(statusMessageTimeout, 10000);
                break;
            case (byte)0x05:

                handler.removeCallbacksAndMessages(null);
                bacTrackListener.BACtrackAnalyzing();
                // Little-endian: payload {0x20, 0x03} gives 3*256 + 32 = 800, reported as 0.08.
                bacTrackListener.BACtrackResults(((payload[1]&0xFF)*256+(payload[0]&0xFF))/10000.0f);
                bacTrackListener.onUpdateComplete();

                // Clears again after the listener callbacks, so no timeout stays queued once a
                // result is delivered.
                handler.removeCallbacksAndMessages(null);
                break;
            default:
                Log.e(TAG, "Unknown status response!");
                break;

        }

        return dataField;
    }

    /**
     * Expects length byte, body and checksum with no marker bytes; {0x02, 0x81, 0x00, 0x83} passes
     * all three checks.
     */
    public static boolean isValidFrame(byte[] message){
        boolean result = false;

        byte[] messageBody = extractBody(message);

        String infoString = "";

        if(messageBody.length == 0){
            infoString = String.format("Invalid body length! %d", messageBody.length);
        }
        else if(messageBody.length != message[0]){
            infoString = String.format("Body length mismatch! %d, %d", messageBody.length, message[0]);
        }
        else if(computeChecksum(messageBody) != message[message.length - 1]){
            infoString = String.format("Invalid checksum! %d", message[message.length - 1]);
        }
        else{
            result = true;
        }

        if(!infoString.isEmpty()){
            Log.d(TAG, infoString);
        }

        return result;
    }
}
