/*
 * parse finds the first framed message in a notification value, checks it through VioProtocol,
 * remembers the use count when the message is a use-count reply, and hands the message to the
 * listener. One parser keeps that count across calls.
 */
package MiveVia.Mobile;

import MiveVia.API.BacTrackListener;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Utilities.BluetoothUtils;
import MiveVia.VIO.VioProtocol;

import android.util.Log;

import breath.legacy.CommandBytes;

import java.util.Arrays;

/**
 * Frames commands for the V1 mobile's SERIAL_TX and parses the VioProtocol frames that arrive on
 * its SERIAL_RX: 0x10 0x02, length, body, checksum, 0x10 0x17.
 */
public class BreathTestParser {
    private static final String LOG_TAG = "BACtrackAPI_Parser";

    /**
     * Kept between parse calls; it stays 0 until a use-count reply arrives.
     */
    private int useCount;

    public static byte[] encode(byte[] command) {
        return VioProtocol.buildFrame(command);
    }

    public void parse(byte[] value, BacTrackListener listener, BACTrackDeviceType deviceType) {
        // The frame may follow other bytes and be followed by padding; its length byte comes
        // right after the 0x10 0x02 start.
        for (int start = 0; start + 2 < value.length; start++) {
            if (value[start] != CommandBytes.frameMarker || value[start + 1] != CommandBytes.frameStart) {
                continue;
            }
            // end is the index of the closing 0x10, after the length byte, L body bytes and the
            // checksum. For example, start 0 and L 3 give end 7, so the end marker must sit at
            // indexes 7 and 8.
            int end = start + 2 + (value[start + 2] & 0xFF) + 2;
            if (end + 1 >= value.length || value[end] != CommandBytes.frameMarker
                    || value[end + 1] != CommandBytes.frameEnd) {
                // Only the first start marker is tried: if its frame is incomplete or unclosed,
                // the search ends and the value is logged as holding no frame.
                break;
            }
            // The message passed on holds the length byte, the body and the checksum, without
            // either marker.
            byte[] message = Arrays.copyOfRange(value, start + 2, end);
            if (!VioProtocol.isValidFrame(message)) {
                break;
            }
            // Body: 0x83 0x01, a spare byte, then the big-endian use count.
            if (message.length > 6 && message[1] == (byte) 0x83 && message[2] == 0x01) {
                // For example, bytes 0x01 0x2C give 300.
                useCount = ((message[4] & 0xFF) << 8) + (message[5] & 0xFF);
            }
            VioProtocol.dispatchMessage(message, listener);
            // Any later frame in the same value is ignored.
            return;
        }
        Log.d(LOG_TAG, String.format("No valid %s frame in %s", deviceType, BluetoothUtils.toHexString(value)));
    }

    public int getUseCount() {
        return useCount;
    }
}
