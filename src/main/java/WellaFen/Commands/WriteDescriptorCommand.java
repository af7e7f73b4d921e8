/*
 * Writes one descriptor whose value the caller sets beforehand; completion arrives in
 * onDescriptorWrite on the queue's callback.
 */
package WellaFen.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class WriteDescriptorCommand extends Command{

    private final BluetoothGatt gatt;
    private final BluetoothGattDescriptor descriptor;

    public WriteDescriptorCommand(CommandListener listener, BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor) {
        super(listener);
        this.gatt = gatt;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        // The returned boolean is ignored; a refused write goes unreported.
        gatt.writeDescriptor(descriptor);
    }
}
