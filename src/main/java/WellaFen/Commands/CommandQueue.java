package WellaFen.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import java.util.LinkedList;

/**
 * This class is built to provide a queuing mechanism for asynchronous commands using the BluetoothGatt
 * methods.
 *
 * Android uses a resource which requires the completion of a command before another can be executed
 * this controller stores commands and executes them when a BluetoothGatt callback reports that
 * the current command is finished, via the "processNext" procedure below
 *
 */

public class CommandQueue {
    /**
     * The head of the list is the command in flight. It stays at the head until a GATT callback
     * calls processNext.
     */
    private final LinkedList<Command> queue = new LinkedList<>();
    private BluetoothGattCallback callback;
    private Handler handler;
    /**
     * Creates a queue whose GATT callbacks are forwarded to the given BluetoothGattCallback
     * before the next queued command is processed.
     */
    public CommandQueue(BluetoothGattCallback callback) {
        this.callback = callback;
        // Timeouts are posted to the main looper, so timeOut() runs on the main thread rather than
        // the thread that delivers GATT callbacks.
        handler = new Handler(Looper.getMainLooper());
    }
    /**
     *  This method removes the finished command from the queue, executes the next one, and starts its timeout
     */
    private void processNext() {
        synchronized (queue) {
            // Drops the pending timeout of the command that just finished. This handler only ever
            // carries timeout runnables.
            handler.removeCallbacksAndMessages(null);
            // A callback that arrives while the queue is empty, for example after clear(), does
            // nothing.
            if (queue.size()==0) {
                return;
            } else {
                queue.pop(); //remove the finished command
            }
            if (queue.size()>0) { //run the next command
                final Command next = queue.peek();
                next.run();
                // A timeout only notifies. The command stays at the head, and the queue moves on
                // only when the next GATT callback arrives.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        next.timeOut();
                    }
                }, next.getTimeout());
            }
        }
    }
    /**
     *  This method queues a command into the list but does not run it until its turn
     */
    public void enqueue(Command command){
        synchronized (queue) {
            // Every command gets the queue's internal callback, not the caller's, so its
            // completion is routed through processNext.
            command.setCallback(gattCallback);
            queue.add(command);
            // Only a command entering an empty queue runs at once, and no timeout is scheduled for
            // it here. Later commands wait for processNext.
            if (queue.size() == 1) {
                command.run();
            }
        }
    }

    /**
     * This method clears the command queue.
     */
    public void clear(){
        // Pending timeouts are removed before the queue is emptied. A GATT operation already in
        // flight still reports back later.
        handler.removeCallbacksAndMessages(null);
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Each event is forwarded to the client callback first and only then advances the queue, so
     * the client sees a result before the next command starts.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // onPhyUpdate and onPhyRead exist only from API 26.
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            callback.onPhyUpdate(gatt, txPhy, rxPhy, status);
            processNext();
        }
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            callback.onPhyRead(gatt, txPhy, rxPhy, status);
            processNext();
        }
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            callback.onConnectionStateChange(gatt, status, newState);
            // Any connection state change, including a disconnect, counts as completion of the
            // current command.
            processNext();
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            callback.onServicesDiscovered(gatt, status);
            processNext();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            callback.onCharacteristicRead(gatt, characteristic, status);
            processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            callback.onCharacteristicWrite(gatt, characteristic, status);
            processNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            callback.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            callback.onDescriptorRead(gatt, descriptor, status);
            processNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            callback.onDescriptorWrite(gatt, descriptor, status);
            processNext();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            callback.onReliableWriteCompleted(gatt, status);
            processNext();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            callback.onReadRemoteRssi(gatt, rssi, status);
            processNext();
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            callback.onMtuChanged(gatt, mtu, status);
            processNext();
        }
    };
}
