/*
 * Thrown by BACtrackAPI's constructor when there is no adapter or it is off.
 */
package MiveVia.Exceptions;

public class BluetoothNotEnabledException extends Exception {
    public BluetoothNotEnabledException(String message) {
        super(message);
    }
}
