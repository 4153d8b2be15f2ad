/*
 * Robolectric tests of CommandQueue's ordering, recording each step in log. A command runs when it
 * reaches the head, and only a response through the queue's GATT callback moves the queue on.
 * Notifications reach the delegate without completing anything, and a timeout reports without
 * advancing. clear drops everything waiting. A command the stack refuses fails at once, so the
 * next one starts without waiting out its timeout.
 */
package MiveVia.Commands;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {
    private final List<String> log = new ArrayList<>();
    private final Command.CommandListener listener = new Command.CommandListener() {
        public void commandComplete(Command cmd) {
        }

        public void commandFailed(Command cmd) {
            // As BACtrackAPI's listener does.
            log.add("failed " + cmd.getClass().getSimpleName());
            queue.processNext();
        }

        public void commandTimedOut(Command cmd) {
            log.add("timedOut " + cmd);
        }

        public void commandCancelled(Command cmd) {
        }
    };
    /**
     * The delegate logs the two callbacks the tests fire, so the log shows each callback reaching
     * it before the queue moves on.
     */
    private final CommandQueue queue = new CommandQueue(new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            log.add("delegate changed");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.add("delegate write");
        }
    });

    /**
     * A command that only logs its run and names itself, so a timeout logs as "timedOut b". It
     * never answers, so the test must send the response.
     */
    private Command command(String name) {
        return new Command(listener) {
            @Override
            public void run() {
                log.add("run " + name);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    @Test
    public void runsOneRequestAtATimeAdvancingOnlyOnResponses() {
        Command first = command("a");
        queue.enqueue(first);
        queue.enqueue(command("b"));
        queue.enqueue(command("c"));
        assertEquals(Arrays.asList("run a"), log);

        // A notification reaches the delegate but does not complete the request in flight.
        first.gattCallback.onCharacteristicChanged(null, null);
        assertEquals(Arrays.asList("run a", "delegate changed"), log);

        // The write response reaches the delegate first and only then starts b.
        first.gattCallback.onCharacteristicWrite(null, null, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList("run a", "delegate changed", "delegate write", "run b"), log);

        // b got no response within its timeout; a response cancels the timeout of the one after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        // Index 4 follows the four entries above. Since b timed out within 8 s while c logs none
        // after 7 s, the timeout is over 7 s and at most 8 s.
        assertEquals("timedOut b", log.get(4));
        // The timeout alone left c waiting; this response, arriving through a's callback,
        // completes b and starts c.
        first.gattCallback.onCharacteristicWrite(null, null, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(Arrays.asList("delegate write", "run c"), log.subList(5, log.size()));
    }

    @Test
    public void clearDropsEveryRequestAndTheNextStartsAtOnce() {
        Command first = command("a");
        queue.enqueue(first);
        queue.enqueue(command("b"));
        // b is dropped. The response for a still reaches the delegate, but nothing runs after it.
        queue.clear();
        first.gattCallback.onCharacteristicWrite(null, null, BluetoothGatt.GATT_SUCCESS);
        // With nothing in flight, c runs as soon as it is queued and, never answered, times out
        // within the 10 s.
        queue.enqueue(command("c"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(Arrays.asList("run a", "delegate write", "run c", "timedOut c"), log);
    }

    @Test
    public void refusedRequestsAreReportedAndTheNextRunsWithoutTheirTimeouts() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        // Makes writeCharacteristic report failure, so the write command is refused as soon as it
        // runs.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        // Neither in a service nor readable, and a descriptor of no characteristic: the stack refuses them.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // Refused at once, it is logged as failed, and the listener's processNext starts a without
        // any response.
        queue.enqueue(new ReadCharacteristicCommand(listener, gatt, characteristic));
        Command first = command("a");
        queue.enqueue(first);
        queue.enqueue(new WriteCharacteristicCommand(listener, gatt, characteristic, new byte[]{1}));
        queue.enqueue(new WriteDescriptorCommand(listener, gatt, new BluetoothGattDescriptor(UUID.randomUUID(), 0)));
        queue.enqueue(command("b"));
        // The response for a starts the characteristic write, which fails, then the descriptor
        // write, which also fails, then b.
        first.gattCallback.onCharacteristicWrite(null, null, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        // Only b times out within 10 s, because the refused commands leave no timeout running.
        assertEquals(Arrays.asList("failed ReadCharacteristicCommand", "run a", "delegate write",
            "failed WriteCharacteristicCommand", "failed WriteDescriptorCommand", "run b", "timedOut b"), log);
    }
}
