package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * Stand-in for the V1 mobile breathalyzer. Reads answer from the state below, which whoever starts
 * it sets. A breath test started on the device itself (pressButton) sends VioProtocol frames as
 * SERIAL_RX notifications, each after the central has read the one before.
 */
public class MobileV1StandIn extends Peripheral {
    static final UUID GENERAL = uuid16("FFF0");
    static final UUID FIRMWARE = uuid16("2A26");
    static final UUID SERIAL_NUMBER = uuid16("FFFF");
    static final UUID CALIBRATION = uuid16("FFFC");
    static final UUID TRANSMIT_POWER = uuid16("FFFE");
    static final UUID PROTECTION = uuid16("FFF9");
    static final UUID BATTERY = uuid16("2A19");
    static final UUID SERIAL_RX = uuid16("FFA2");

    public byte[] serialNumber = {0x20, 0x15, 0x07, 0x31, 0x42};
    public String firmware = "V1 1.0.7";
    public float batteryVolts = 3.9f;
    public int useCount = 7;
    /** The BAC that the next breath test measures. */
    public float bac = 0.085f;
    public int countdownSeconds = 3;
    public byte[] calibration = {0x01, 0x5A, 0x00, 0x3C};
    public int transmitPowerLevel = 2;
    public byte[] protection = {0x00, 0x01};
    private final Deque<byte[]> frames = new ArrayDeque<>();
    private byte[] rx = new byte[20];

    public MobileV1StandIn(String name, String address, int rssi) {
        super(name, address, rssi, GENERAL);
        addService(uuid16("180A"), FIRMWARE);
        addService(GENERAL, SERIAL_NUMBER, CALIBRATION, TRANSMIT_POWER, PROTECTION, uuid16("FFFB"),
            uuid16("FFF6"), uuid16("FFF7"), uuid16("FFF8"));
        addService(uuid16("180F"), BATTERY);
        addService(uuid16("FFA0"), uuid16("FFA1"), SERIAL_RX);
    }

    @Override
    protected byte[] read(UUID characteristic) {
        if (characteristic.equals(FIRMWARE)) {
            return firmware.getBytes(StandardCharsets.US_ASCII);
        } else if (characteristic.equals(SERIAL_NUMBER)) {
            return serialNumber;
        } else if (characteristic.equals(CALIBRATION)) {
            return calibration;
        } else if (characteristic.equals(TRANSMIT_POWER)) {
            return new byte[]{(byte) transmitPowerLevel};
        } else if (characteristic.equals(PROTECTION)) {
            return protection;
        } else if (characteristic.equals(BATTERY)) {
            // The battery byte counts 12 mV steps above 3.0 V.
            return new byte[]{(byte) Math.round((batteryVolts - 3.0f) / 0.012f)};
        } else if (characteristic.equals(SERIAL_RX)) {
            byte[] value = rx;
            sendNextFrame();
            return value;
        }
        return null;
    }

    /** A person presses the device's button: countdown, start, blow, analyzing, result, use count. */
    public void pressButton() {
        for (int second = countdownSeconds; second > 0; second--) {
            frames.add(frame(0x81, 0x01, 3 * second - 1, 0x00, 0x00));
        }
        frames.add(frame(0x81, 0x02, 0x00, 0x00, 0x00));
        frames.add(frame(0x81, 0x03, 0x00, 0x00, 0x00));
        frames.add(frame(0x81, 0x04, 0x00, 0x00, 0x00));
        int result = Math.round(bac * 10000);
        frames.add(frame(0x81, 0x05, 0x00, result & 0xFF, result >> 8));
        useCount++;
        frames.add(frame(0x83, 0x01, 0x00, useCount >> 8, useCount & 0xFF));
        sendNextFrame();
    }

    private void sendNextFrame() {
        if (!frames.isEmpty()) {
            rx = frames.poll();
            notifyCentral(SERIAL_RX, rx, 500);
        }
    }

    /** 0x10 0x02, length, body, checksum (the length XOR every body byte), 0x10 0x17, padded to 20. */
    private static byte[] frame(int... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x10);
        out.write(0x02);
        out.write(body.length);
        int checksum = body.length;
        for (int b : body) {
            out.write(b);
            checksum ^= b;
        }
        out.write(checksum);
        out.write(0x10);
        out.write(0x17);
        byte[] frame = new byte[20];
        System.arraycopy(out.toByteArray(), 0, frame, 0, out.size());
        return frame;
    }
}
