/*
 * Static helpers that build Bluetooth UUID strings and render bytes as hex for logs and serial
 * numbers.
 */
package MiveVia.Utilities;

public class BluetoothUtils {

    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    /**
     * Expands a 16-bit assigned number such as "2A26" to the full Bluetooth base UUID string.
     */
    public static String expandShortUuid(String shortUuid) {
        // The input is used as given, e.g. "2A26" gives "00002A26-0000-1000-8000-00805f9b34fb".
        return "0000" + shortUuid + BASE_UUID_SUFFIX;
    }

    /**
     * Bytes as space-separated hex pairs, e.g. {0x10, 0x02} gives "10 02". Null gives "".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                // Masking with 0xFF prints a negative byte as two digits, e.g. (byte) -1 as FF.
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    /**
     * A serial number as one run of hex digits, e.g. {0x01, 0xAB} gives "01AB".
     */
    public static String toSerial(byte[] bytes) {
        // A null array gives an empty serial.
        return toHexString(bytes).replace(" ", "");
    }
}
