/*
 * Wraps a single characteristic write for the command queue. run loads the stored bytes into the
 * characteristic and asks the connection to send them, and completion is reported through the GATT
 * write callback.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import MiveVia.Utilities.BluetoothUtils;

public class WriteCharacteristicCommand extends Command {
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;

    public WriteCharacteristicCommand(Command.CommandListener listener, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        super(listener);
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    public void run() {
        // The value is set when the command runs, not when it is enqueued, so a value set later by
        // another command on the same characteristic object is not the one sent.
        characteristic.setValue(value);
        if (!gatt.writeCharacteristic(characteristic)) {
            // A refused write gets no write callback. It is logged, with the value in hex, and
            // the listener is told.
            Log.d( logTag, "Unable to call writeCharacteristic on: " + BluetoothUtils.toHexString(characteristic.getValue()));
            listener.commandFailed(this);
        }
    }
}
