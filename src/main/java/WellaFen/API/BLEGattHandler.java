/*
 * Declares the contract for one BLE connection handler: state queries, boolean-returning setters
 * for notifications, indications, read, write, priority and MTU, GATT event hooks, the service,
 * write and notify UUIDs, unit and calibration checks, and reset and disconnect.
 */
package WellaFen.API;

import WellaFen.Constants.BACtrackUnit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public interface BLEGattHandler {
    boolean isConnected();

    boolean isScanning();

    boolean isReady();

    boolean isEnabled();

    boolean isPaired();

    /**
     * UnsupportedOperationException is unchecked, so this throws clause only documents intent;
     * setIndications and setWriteEnabled may still throw it without declaring it.
     */
    boolean setNotifications(boolean enabled) throws UnsupportedOperationException;

    boolean setIndications(boolean enabled);

    boolean setReadEnabled(boolean enabled) throws UnsupportedOperationException;

    boolean setWriteEnabled(boolean enabled);

    boolean setPriority(int priority);

    boolean setMtu(int mtu);

    boolean isSupported();

    boolean isBusy();

    boolean hasPendingWrite();

    boolean isClosed();

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * BluetoothGattCallback.onConnectionStateChange also passes newState, but this takes only gatt
     * and status, so the new state is not passed in.
     */
    void onConnectionStateChange(BluetoothGatt gatt, int status);

    UUID getServiceUuid();

    UUID getWriteUuid();

    UUID getNotifyUuid();

    boolean isUnitSupported(BACtrackUnit unit);

    boolean isCalibrating();

    void reset();

    void disconnect();
}
