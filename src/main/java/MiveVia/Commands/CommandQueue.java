package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Runs one GATT request at a time. The head of the list is the request in flight. It stays there
 * until a GATT callback arrives, or until the owner of a refused request calls processNext, and then
 * it is popped and the next one starts.
 */
public class CommandQueue {
    private final LinkedList<Command> queue = new LinkedList<>();
    /**
     * Every callback forwards to the delegate and then advances the queue, except
     * onCharacteristicChanged. Notifications are unsolicited, so they never complete the running
     * command.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // No processNext here, because a notification can arrive while another request is
            // still pending.
            delegateCallback.onCharacteristicChanged(gatt, characteristic);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // The delegate handles the response before the next queued request starts.
            delegateCallback.onCharacteristicRead(gatt, characteristic, status);
            processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            delegateCallback.onCharacteristicWrite(gatt, characteristic, status);
            processNext();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            delegateCallback.onConnectionStateChange(gatt, status, newState);
            processNext();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            delegateCallback.onDescriptorRead(gatt, descriptor, status);
            processNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            delegateCallback.onDescriptorWrite(gatt, descriptor, status);
            processNext();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            delegateCallback.onMtuChanged(gatt, mtu, status);
            processNext();
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            delegateCallback.onPhyRead(gatt, txPhy, rxPhy, status);
            processNext();
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            delegateCallback.onPhyUpdate(gatt, txPhy, rxPhy, status);
            processNext();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            delegateCallback.onReadRemoteRssi(gatt, rssi, status);
            processNext();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            delegateCallback.onReliableWriteCompleted(gatt, status);
            processNext();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            delegateCallback.onServicesDiscovered(gatt, status);
            processNext();
        }
    };
    private BluetoothGattCallback delegateCallback;
    private Handler handler;

    /**
     * Pops the head, the command whose callback just arrived or that failed, and starts the next.
     */
    public void processNext() {

        synchronized (queue) {
            // remove the previous command's timeout handler
            handler.removeCallbacksAndMessages(null);

            //remove the previous command
            if (queue.size() != 0) {
                // The head is the command whose callback just arrived, or that failed. It must go
                // before peek() selects the next one.
                queue.pop();
            }

            if (queue.size() > 0) {
                Command task = queue.peek();

                //register a timeout handler, before run() so that a callback or failure inside
                // run() removes it
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        task.notifyTimedOut();
                    }
                }, task.getTimeout());

                // run() is called while holding the queue lock, so an enqueue from another thread
                // waits until the request is issued.
                task.run();
            }
        }
    }

    public void clear() {
        // This also drops the running head. A late callback then finds the list empty and starts
        // nothing.
        handler.removeCallbacksAndMessages(null);
        synchronized (queue) {
            queue.clear();
        }
    }

    public void enqueue(Command task) {
        synchronized (queue) {

            // ConnectCommand hands this callback to connectGatt, so connection and GATT responses
            // route back through the queue.
            task.setGattCallback(gattCallback);

            queue.add(task);
            // Only a command added to an empty queue starts here, with its timeout like those
            // that processNext starts.
            if (queue.size() == 1) {
                handler.postDelayed(task::notifyTimedOut, task.getTimeout());
                task.run();
            }
        }
    }

    public CommandQueue(BluetoothGattCallback delegateCallback) {
        this.delegateCallback = delegateCallback;
        // Timeouts fire on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }
}
