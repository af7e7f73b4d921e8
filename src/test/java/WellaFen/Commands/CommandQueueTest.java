/*
 * Robolectric tests of CommandQueue, which runs GATT commands one at a time. A command starts only
 * when a GATT callback reaches the queue through a command's callback object. That callback is
 * passed on to the client's callback before the next command runs. A time-out is due while the
 * main looper is idled; it only informs the command's listener and does not advance the queue. All
 * outcomes go into one shared event log, which the tests compare in order.
 */
package WellaFen.Commands;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {
    /**
     * This one log is shared by the client callback, the listener and every command, so its order
     * shows the sequence between them.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The client callback logs forwarded writes, showing that the queue passes callbacks on to it.
     */
    private final CommandQueue queue = new CommandQueue(new BluetoothGattCallback() {
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            events.add("client saw write");
        }
    });

    /**
     * Only time-outs are logged, since they are the only listener outcome these tests check.
     */
    private final Command.CommandListener listener = new Command.CommandListener() {
        public void commandComplete(Command command) {}
        public void commandFailed(Command command) {}
        public void commandCancelled(Command command) {}
        public void commandTimedOut(Command command) {
            events.add("timeout " + command);
        }
    };

    /**
     * Each command logs its run by name, and toString gives the same name for the time-out entry.
     */
    private Command command(final String name) {
        return new Command(listener) {
            @Override
            public void run() {
                events.add("run " + name);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void runsOneCommandAtATimeTheNextOnEachGattCallbackAndTimesOut() {
        Command first = command("a");
        queue.enqueue(first);
        queue.enqueue(command("b"));
        queue.enqueue(command("c"));
        // Only the first command runs at once; b and c wait.
        assertEquals(Arrays.asList("run a"), events);

        // A notification is no completion; a write callback is.
        first.callback.onCharacteristicChanged(null, null);
        first.callback.onCharacteristicWrite(null, null, 0);
        // The client sees the write before b runs, so forwarding comes first and then the next
        // command starts.
        assertEquals(Arrays.asList("run a", "client saw write", "run b"), events);

        // A time-out only notifies: the queue waits for the next callback.
        idle(9);
        // Nine seconds pass b's time-out, so its time-out is shorter than that.
        assertEquals("timeout b", events.get(3));
        assertEquals(4, events.size());
        // A descriptor write also counts as completion, and it is taken from the first command's
        // callback while b is the running command.
        first.callback.onDescriptorWrite(null, null, 0);
        assertEquals("run c", events.get(4));
    }

    @Test
    public void clearDropsWaitingCommandsAndTheirTimeouts() {
        Command first = command("a");
        queue.enqueue(first);
        queue.enqueue(command("b"));
        queue.enqueue(command("c"));
        // The read completes a, so b starts.
        first.callback.onCharacteristicRead(null, null, 0);
        // clear drops c and stops b's pending time-out, so the idle below logs nothing.
        queue.clear();

        idle(9);
        first.callback.onCharacteristicRead(null, null, 0);
        // Nothing is running after clear, so d runs as soon as it is enqueued.
        queue.enqueue(command("d"));
        assertEquals(Arrays.asList("run a", "run b", "run d"), events);
    }
}
