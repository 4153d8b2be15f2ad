package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class WriteDescriptorCommand extends Command {
    private final BluetoothGatt gatt;
    private final BluetoothGattDescriptor descriptor;

    public WriteDescriptorCommand(Command.CommandListener listener, BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        super(listener);
        this.gatt = gatt;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        // Writes whatever value the caller already set on the descriptor. A refused write gets no
        // descriptor callback, so the listener is told instead.
        if (!gatt.writeDescriptor(descriptor)) {
            listener.commandFailed(this);
        }
    }
}
