/*
 * Starts GATT service discovery on a given connection, and turns a refused or overdue discovery
 * into a disconnect followed by a listener failure or timeout notice.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

public class DiscoverServicesCommand extends Command {
    private final BluetoothGatt gatt;

    public DiscoverServicesCommand(CommandListener listener, BluetoothGatt gatt) {
        super(listener);
        this.gatt = gatt;
    }

    @Override
    public void run() {
        if (gatt != null) {
            // An accepted discovery returns and waits for its callback. A null gatt, or a refused
            // start after disconnecting, ends in commandFailed.
            if (!gatt.discoverServices()) {
                Log.e(logTag, "Service discovery failed");
                gatt.disconnect();
            } else {
                return;
            }
        }
        listener.commandFailed(this);
    }

    @Override
    void notifyTimedOut() {

        if (gatt != null) {
            Log.d(logTag, "Services not discovered within time-out, disconnecting.");
            gatt.disconnect();
        }

        super.notifyTimedOut();
    }
}
