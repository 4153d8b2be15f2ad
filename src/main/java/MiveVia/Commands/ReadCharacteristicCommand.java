/*
 * Wraps a single characteristic read for the command queue. run only asks the connection to start
 * the read, and the value arrives later through the GATT read callback.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

public class ReadCharacteristicCommand extends Command {

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;

    public ReadCharacteristicCommand(Command.CommandListener listener, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super(listener);
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    /**
     * Both gatt and characteristic must be non-null, because run dereferences them without checks.
     */
    @Override
    public void run() {
        // When the read is refused, no read callback follows, so the listener is told instead.
        if (!gatt.readCharacteristic(characteristic)) {
            Log.d( logTag, "Unable to call readCharacteristic for UUID=" + characteristic.getUuid().toString());
            listener.commandFailed(this);
        }
    }
}
