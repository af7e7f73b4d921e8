package WellaFen.Commands;

import android.bluetooth.BluetoothGattCallback;

/**
 * This is a generic abstract class which can be utilized to represent commands to be enqueued in the CommandQueue
 */

public abstract class Command implements Runnable{
    /**
     * Default of 8 seconds. CommandQueue schedules timeOut() this many milliseconds after
     * processNext starts the command.
     */
    private long timeout = 8*1000; //ms
    /**
     * Set by CommandQueue.enqueue to the queue's own GATT callback before run() is called. It
     * stays null for a command that was never enqueued.
     */
    BluetoothGattCallback callback;
    CommandListener listener;
    String tag = "WellaFen";

    public Command(CommandListener listener){
        this.listener = listener;
    }
    public interface CommandListener {
        void commandComplete(Command command);
        void commandFailed(Command command);
        void commandCancelled(Command command);
        void commandTimedOut(Command command);
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * This only notifies the listener. It does not remove the command from a queue or stop its
     * GATT operation.
     */
    public void cancel(){
        if (listener != null) {
            listener.commandCancelled(this);
        }
    }

    void setCallback(BluetoothGattCallback callback) {
        this.callback = callback;
    }

    /**
     * Called when the command did not complete within its timeout.
     * Notifies the listener, if one is set.
     */
    void timeOut(){
        if (listener!=null) {
            listener.commandTimedOut(this);
        }
    }

}
