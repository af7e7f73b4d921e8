/*
 * Requests a read of one characteristic; the value arrives later in onCharacteristicRead on the
 * queue's callback, which forwards it and starts the next command.
 */
package WellaFen.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
 * This class causes a characteristic to be read
 */
public class ReadCharacteristicCommand extends Command{

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;

    public ReadCharacteristicCommand(CommandListener listener, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super(listener);
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        boolean readResult = gatt.readCharacteristic(characteristic);
        // A refused request is only logged with the characteristic's UUID; the listener is not
        // called.
        if (!readResult){
            Log.d(tag,"Unable to call readCharacteristic for UUID="+
                    characteristic.getUuid().toString());
        }
    }
}
