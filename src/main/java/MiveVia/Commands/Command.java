package MiveVia.Commands;

import android.bluetooth.BluetoothGattCallback;

// A queued Bluetooth request; run() starts the request, the queue advances on the GATT callback
public abstract class Command implements Runnable {
    CommandListener listener;
    private long timeoutMillis = 8000;
    /**
     * Set by CommandQueue.enqueue before run(). It stays null if run() is called outside a queue.
     */
    BluetoothGattCallback gattCallback;
    String logTag = "BACtrackAPI";

    public Command(CommandListener listener) {
        this.listener = listener;
    }

    public interface CommandListener {
        /**
         * Command completed successfully.
         *
         * @param cmd which command was completed
         */
        void commandComplete(Command cmd);

        /**
         * Command has failed.
         *
         * @param cmd which command failed
         */
        void commandFailed(Command cmd);

        /**
         * Command timed out.
         *
         * @param cmd which command timed out
         */
        void commandTimedOut(Command cmd);

        /**
         * Command cancelled.
         *
         * @param cmd which command was cancelled
         */
        void commandCancelled(Command cmd);
    }

    void notifyTimedOut() {
        if (null != listener) {
            listener.commandTimedOut(this);
        }
    }

    /**
     * Only notifies the listener. It neither removes this command from a queue nor stops a request
     * already sent.
     */
    public void cancel() {
        if (null != listener) {
            listener.commandCancelled(this);
        }
    }

    public long getTimeout() {
        return timeoutMillis;
    }

    void setGattCallback(BluetoothGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    public void setTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
