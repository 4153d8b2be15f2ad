/*
 * Checks the framing used for the Mobile family. A frame opens with 0x10 0x02, then carries a
 * length byte, the payload and an XOR checksum over the length and payload, and closes with 0x10
 * 0x17. VioProtocol.isValidFrame judges only the length, payload and checksum part.
 * BreathTestParser.parse takes a whole received frame and reaches the listener only when the frame
 * is well formed.
 */
package MiveVia.VIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MiveVia.API.Recorder;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Mobile.BreathTestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VioProtocolTest {
    private final List<String> calls = new ArrayList<>();
    private final BreathTestParser parser = new BreathTestParser();

    private void parse(int... frame) {
        byte[] value = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            value[i] = (byte) frame[i];
        }
        parser.parse(value, Recorder.listener(calls), BACTrackDeviceType.BACTrackDeviceType_MOBILE);
    }

    @Test
    public void encodeFramesWithLengthAndXorChecksumPaddedTo20() {
        byte[] expected = new byte[20];
        // The checksum 0x73 is 0x02 ^ 0x72 ^ 0x03, and the rest of the 20 bytes stay zero.
        byte[] head = {0x10, 0x02, 0x02, 0x72, 0x03, 0x73, 0x10, 0x17};
        System.arraycopy(head, 0, expected, 0, head.length);
        assertArrayEquals(expected, BreathTestParser.encode(new byte[]{0x72, 0x03}));
    }

    @Test
    public void validFrameChecksLengthAndChecksum() {
        // The XOR 0x02 ^ 0x01 ^ 0x02 gives 0x01, which matches the last byte.
        assertTrue(VioProtocol.isValidFrame(new byte[]{0x02, 0x01, 0x02, 0x01}));
        assertFalse(VioProtocol.isValidFrame(new byte[]{0x03, 0x01, 0x02, 0x01}));
        assertFalse(VioProtocol.isValidFrame(new byte[]{0x02, 0x01, 0x02, 0x02}));
        // A zero length is refused even though its checksum, 0x00, matches the XOR of the lone
        // length byte.
        assertFalse(VioProtocol.isValidFrame(new byte[]{0x00, 0x00}));
    }

    @Test
    public void parserDispatchesStatusFramesAndRefusesBadOnes() {
        // Countdown 29 is (29 + 1) / 3 = 10 seconds; the result 0x0320 = 800 is 0.08.
        parse(0x10, 0x02, 0x05, 0x81, 0x01, 29, 0x00, 0x00, 0x05 ^ 0x81 ^ 0x01 ^ 29, 0x10, 0x17, 0, 0);
        // The result is read low byte first, so 0x20 0x03 gives 0x0320. The zero padding after the
        // frame above does not stop parsing.
        parse(0x10, 0x02, 0x05, 0x81, 0x05, 0x00, 0x20, 0x03, 0x05 ^ 0x81 ^ 0x05 ^ 0x20 ^ 0x03, 0x10, 0x17);
        // Each 0x81 frame ends with onUpdateComplete, and a result frame sends onAnalyzing before
        // the result.
        assertEquals(Arrays.asList("BACtrackCountdown[10]", "onUpdateComplete", "BACtrackAnalyzing",
            "BACtrackResults[0.08]", "onUpdateComplete"), calls);

        calls.clear();
        // The checksum byte 0x00 does not match 0x05 ^ 0x81 ^ 0x02.
        parse(0x10, 0x02, 0x05, 0x81, 0x02, 0x00, 0x00, 0x00, 0x00, 0x10, 0x17);
        // With length 4, the checksum is expected where a 0x00 payload byte sits, so the frame
        // fails.
        parse(0x10, 0x02, 0x04, 0x81, 0x02, 0x00, 0x00, 0x00, 0x04 ^ 0x81 ^ 0x02, 0x10, 0x17);
        parse(0x55, 0x02, 0x05, 0x81, 0x02);
        // Refused frames produce no calls at all, not even onUpdateComplete.
        assertEquals(new ArrayList<String>(), calls);
    }

    @Test
    public void useCountAndStatusByteDispatch() {
        // Zero bytes leave an XOR unchanged, so the checksum leaves them out. Here the count bytes
        // 0x01 0x2C are read high byte first, giving 300.
        parse(0x10, 0x02, 0x05, 0x83, 0x01, 0x00, 0x01, 0x2C, 0x05 ^ 0x83 ^ 0x01 ^ 0x01 ^ 0x2C, 0x10, 0x17);
        parse(0x10, 0x02, 0x05, 0x83, 0x10, 0x00, 0x07, 0x00, 0x05 ^ 0x83 ^ 0x10 ^ 0x07, 0x10, 0x17);
        // A 0x82 frame carries an error code directly. Neither 0x83 nor 0x82 frames add
        // onUpdateComplete.
        parse(0x10, 0x02, 0x02, 0x82, 0x04, 0x02 ^ 0x82 ^ 0x04, 0x10, 0x17);
        assertEquals(Arrays.asList("BACtrackUseCount[300]", "onStatusByte[7]", "BACtrackError[4]"), calls);
        // The parser also keeps the last use count it decoded.
        assertEquals(300, parser.getUseCount());
    }
}
