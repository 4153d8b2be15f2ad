/*
 * Answers commands written to CUSTOM with notifications scheduled at set delays. A breath test
 * sends countdown, start and blow, then either errorStatus or the result in thousandths, and only
 * a finished test raises the use count. Other commands echo the unit, report use count and
 * battery, or resend the last result.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for a C6 or C8 breathalyzer: the serial's first byte ('0', 0x30, for a C6; '1', 0x31,
 * for a C8) tells them apart. Commands written to its custom characteristic are answered as
 * notifications on it, computed from the state below, which whoever starts it sets.
 */
public class C6StandIn extends Peripheral {
    static final UUID SERVICE = UUID.fromString("862BFFF0-7D59-4359-8B59-A96DB28BC679");
    static final UUID CUSTOM = UUID.fromString("862BFFF1-7D59-4359-8B59-A96DB28BC679");
    static final UUID SERIAL_NUMBER = uuid16("2A25");
    static final UUID FIRMWARE = uuid16("2A26");

    public String serial = "0C6-004711";
    public String firmware = "C6 v2.4";
    public int batteryMillivolts = 3900;
    public int useCount = 41;
    /** The BAC that the next breath test measures. */
    public float bac = 0.052f;
    public int countdownSeconds = 3;
    /** A status from 0x07 to 0x0F that the next test ends with instead of the blow; 0 for none. */
    public int errorStatus;
    private int lastResult;

    public C6StandIn(String name, String address, int rssi) {
        super(name, address, rssi, SERVICE);
        addService(uuid16("180A"), SERIAL_NUMBER, FIRMWARE);
        addService(SERVICE, CUSTOM);
    }

    @Override
    protected byte[] read(UUID characteristic) {
        if (characteristic.equals(SERIAL_NUMBER)) {
            return serial.getBytes(StandardCharsets.US_ASCII);
        }
        return characteristic.equals(FIRMWARE) ? firmware.getBytes(StandardCharsets.US_ASCII) : null;
    }

    @Override
    protected void written(UUID characteristic, byte[] command) {
        if (!characteristic.equals(CUSTOM)) {
            return;
        }
        if (command[0] == 0x00 && command.length > 1 && command[1] == 0x01) {
            breathTest();
        } else if (command[0] == 0x05 && command.length > 1 && command[1] == 0x0A) {
            notifyCentral(CUSTOM, new byte[]{(byte) 0x85, 0x0A, (byte) useCount, (byte) (useCount >> 8)}, ANSWER_MILLIS);
            notifyCentral(CUSTOM, new byte[]{(byte) 0x88, (byte) batteryMillivolts, (byte) (batteryMillivolts >> 8)}, 2 * ANSWER_MILLIS);
        } else if (command[0] == 0x06 && command.length > 2 && command[1] == 0x09) {
            notifyCentral(CUSTOM, new byte[]{(byte) 0x85, 0x00, 0x09, command[2]}, ANSWER_MILLIS);
        } else if (command[0] == 0x08) {
            notifyCentral(CUSTOM, result(lastResult), ANSWER_MILLIS);
        }
    }

    /** Countdown a second a step, then start, the blow, and five seconds later the result. */
    private void breathTest() {
        long at = ANSWER_MILLIS;
        for (int second = countdownSeconds; second > 0; second--, at += 1000) {
            notifyCentral(CUSTOM, new byte[]{(byte) 0x80, 0x01, (byte) second}, at);
        }
        notifyCentral(CUSTOM, new byte[]{(byte) 0x80, 0x02, 0x00}, at);
        notifyCentral(CUSTOM, new byte[]{(byte) 0x80, 0x03, 0x00}, at + 1000);
        if (errorStatus != 0) {
            notifyCentral(CUSTOM, new byte[]{(byte) 0x80, (byte) errorStatus, 0x00}, at + 1500);
            return;
        }
        lastResult = Math.round(bac * 1000);
        useCount++;
        notifyCentral(CUSTOM, result(lastResult), at + 6000);
    }

    private static byte[] result(int thousandths) {
        return new byte[]{(byte) 0x80, 0x06, 0x00, (byte) (thousandths >> 8), (byte) thousandths};
    }
}
