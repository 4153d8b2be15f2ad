package MiveVia.Commands;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

public class ConnectCommand extends Command {
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Context context;

    public ConnectCommand(final Context context, Command.CommandListener listener, BluetoothAdapter adapter, BluetoothDevice device) {
        super(listener);
        this.context = context;
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public void run() {
        Log.d(logTag, "connectGatt() attempted");
        // Any ongoing discovery is stopped before connecting.
        adapter.cancelDiscovery();
        // autoConnect false requests a direct connection over LE transport. The resulting state
        // change advances the queue; a refused attempt (no gatt) gets none, so the listener is told.
        if (device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE) == null) {
            listener.commandFailed(this);
        }
    }

    @Override
    void notifyTimedOut() {
        Log.d( logTag, "Connection timed out!");
    }
}
