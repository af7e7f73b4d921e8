/*
 * Starts GATT service discovery on an existing connection; success comes back through
 * onServicesDiscovered on the queue's callback, while a refused request or a null gatt is reported
 * to the listener as a failure.
 */
package WellaFen.Commands;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

public class DiscoverServicesCommand extends Command{
    private final BluetoothGatt gatt;
    public DiscoverServicesCommand(CommandListener listener, BluetoothGatt gatt) {
        super(listener);
        this.gatt = gatt;
    }

    @Override
    public void run() {
        if (gatt != null) {
            if (!gatt.discoverServices()) {
                Log.e(tag,"Service discovery failed");
                gatt.disconnect();
                listener.commandFailed(this);
            }
        } else {
            listener.commandFailed(this);
        }
    }
    @Override
    void timeOut() {
        // Disconnects before the base version notifies the listener.
        if (gatt!=null){
            Log.d(tag, "Services not discovered within time-out, disconnecting.");
            gatt.disconnect();
        }
        super.timeOut();
    }
}
