/*
 * Writes a byte array to one characteristic; completion arrives in onCharacteristicWrite on the
 * queue's callback, which forwards it and starts the next command.
 */
package WellaFen.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import WellaFen.Utilities.HexUtils;

/**
 * This class causes a characteristic to be set to the value provided
 */
public class WriteCharacteristicCommand extends Command{

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;

    public WriteCharacteristicCommand(CommandListener listener, BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, byte[] value) {
        super(listener);
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    public void run() {
        // The value must be stored on the characteristic first, because writeCharacteristic sends
        // the characteristic's current value.
        characteristic.setValue(value);
        boolean writeResult = gatt.writeCharacteristic(characteristic);
        // A refused write is only logged, showing the bytes just set in spaced hex.
        if (!writeResult) {
            Log.d(tag, "Unable to call writeCharacteristic on: " +
                    HexUtils.toSpacedHexString(characteristic.getValue()));
        }
    }
}
