/*
 * Thrown by BACtrackAPI's constructor when the phone lacks Bluetooth LE.
 */
package MiveVia.Exceptions;

public class BluetoothLENotSupportedException extends Exception {
    public BluetoothLENotSupportedException(String message) {
        super(message);
    }
}
