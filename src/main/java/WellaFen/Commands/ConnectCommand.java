/*
 * Opens a GATT connection to one device as a queued command; the callback installed by
 * CommandQueue.enqueue carries the result to the queue's onConnectionStateChange, which then
 * starts the next command.
 */
package WellaFen.Commands;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class ConnectCommand extends Command {

    private final BluetoothDevice device;
    private final Context context;
    private final BluetoothAdapter adapter;

    public ConnectCommand(Context context, CommandListener listener, BluetoothAdapter adapter, BluetoothDevice device){
        super(listener);
        this.context = context;
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public void run() {
        Log.d(tag, "connectGatt() attempted");
        adapter.cancelDiscovery();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            device.connectGatt(context,false,callback,BluetoothDevice.TRANSPORT_LE);
        } else {
            device.connectGatt(context,false,callback);
        }
    }
    /**
     * Only logs; it does not call the base version, so the listener is not told of the timeout.
     */
    @Override
    void timeOut() {
        Log.d(tag, "Connection timed out!");
    }
}
