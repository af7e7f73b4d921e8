package WellaFen.MobileV2;

import WellaFen.API.BACtrackDeviceListener;
import WellaFen.API.BLEGattHandler;
import WellaFen.Commands.Command;
import WellaFen.Commands.CommandQueue;
import WellaFen.Commands.ReadCharacteristicCommand;
import WellaFen.Commands.WriteCharacteristicCommand;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.BACtrackUnit;
import WellaFen.Constants.ControlBytes;
import WellaFen.Mobile.MobileMessageHandler;
import WellaFen.Utilities.HexUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import gatt.proprietary.ClientConfigUuid;
import gatt.proprietary.ProprietaryCharacteristicUuids;
import gatt.proprietary.ProprietaryServiceUuids;

import java.util.UUID;

/**
 * Handles the GATT communication with a BACtrack Mobile V2 breathalyzer.
 */

public class BreathalyzerMobileV2 implements BLEGattHandler {

    public static final String mobileDeviceName = "SmartBreathalyzerV2";

    private static final String logTag = "WellaFen_MobileV2";

    /**
     Android context the handler was created with
     */
    private final Context context;

    /**
     Data structure which holds commands
     */
    private final CommandQueue commandQueue;

    private final BACtrackDeviceListener apiCallback;

    private boolean connected;
    /**
     * Stays false until onConnectionStateChange runs without the API 24 disconnect; until then all
     * reads are refused.
     */
    private boolean servicesDiscovered;

    /**
     Gatt object that represents the connection to the device
     */
    private BluetoothGatt gatt;

    // Listener handed to each queued command
    private final Command.CommandListener commandListener;

    /**
     * Voltage thresholds used to map the battery voltage to a level from 0 to 4.
     */
    private static final float voltageMax = 5.9f;
    private static final float voltageHigh = 4.0f;
    private static final float voltageMid = 3.8f;
    private static final float voltageLow = 3.7f;

    /** Battery level (0 to 4) reported to the user, -1 until the first reading */
    private int batteryLevel;

    /**
     Variable to hold last known voltage
    */
    private float lastVoltage;

    /**
     * isReady reads the use count from this instance, so it must be the same parser that handles
     * the device's packets.
     */
    MobileMessageHandler mobileParser = new MobileMessageHandler();

    public BreathalyzerMobileV2(Context context, CommandQueue commandQueue, Command.CommandListener commandListener, BluetoothGatt gatt, BACtrackDeviceListener apiCallback) {
        this.context = context;
        this.commandQueue = commandQueue;
        this.apiCallback = apiCallback;
        this.commandListener = commandListener;
        this.gatt = gatt;
        // Set only here, so after construction reads are gated only by servicesDiscovered.
        this.connected = true;

        Log.d(logTag, "WellaFen created successfully.");

        // The -1 sentinels mark that no reading has arrived yet. A negative batteryLevel selects
        // the immediate first-reading path.
        lastVoltage = -1.0f;
        batteryLevel = -1;
    }

    /*******************************************************Utility methods************************************************************************/
    /**
     Requests the value of a particular characteristic to be read from the BLE device.
     This is an asynchronous operation and the result will be received in the processCharacteristic() method.

     @param serviceUUID  The UUID of the service that contains the characteristic to be read
     @param characteristicUUID The UUID of the characteristic whose value should be read
     @return A boolean denoting whether or not the request was successfully queued
     */
    private boolean requestCharacteristicRead(UUID serviceUUID, UUID characteristicUUID) {
        // Check if the breathalyzer is connected
        if (!connected) {
            Log.e(logTag, "Cannot request characteristic read: mBreathalyzerIsConnected is false");
            return false;
        }
        // Check if GATT services have been discovered
        if (!servicesDiscovered) {
            Log.e(logTag, "Cannot request characteristic read: mServicesDiscovered is false");
            return false;
        }
        // Retrieve the service
        BluetoothGattService service = gatt.getService(serviceUUID);
        // Check if the retrieval was successful
        if (service == null) {
            Log.e(logTag, "Cannot request characteristic read: service is null");
            return false;
        }
        // Retrieve the characteristic
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        // Check if the retrieval was successful
        if (characteristic == null) {
            Log.e(logTag, "Cannot request characteristic read: characteristic is null");
            return false;
        }
        // Create and enqueue a ReadCharacteristicCommand
        ReadCharacteristicCommand readCommand = new ReadCharacteristicCommand(this.commandListener, this.gatt, characteristic);
        // The read is only queued here. True means it was queued, not that it completed, and the
        // value arrives later through processCharacteristic.
        this.commandQueue.enqueue(readCommand);
        return true;
    }

        /**
         Write a certain characteristic's value.

         @param data The bytes to write
         @return A boolean denoting whether or not the request was successfully queued
         */
        private boolean writeCharacteristic(byte[] data, UUID serviceUuid, UUID characteristicUuid) {

            // Unlike reads, writes do not check connected or servicesDiscovered. An undiscovered
            // service shows up only as a null characteristic.
            BluetoothGattService targetService = gatt.getService(serviceUuid);

            // Obtain target characteristic from service
            BluetoothGattCharacteristic targetCharacteristic = null;
            if (targetService != null) {
                targetCharacteristic = targetService.getCharacteristic(characteristicUuid);
            }

            if (targetCharacteristic == null) {
                Log.e(logTag, String.format("Characteristic (UUID: %s) is null", characteristicUuid));
                return false;
            }

            // Set the local copy of the characteristic's value
            if (!targetCharacteristic.setValue(data)) {
                Log.e(logTag, String.format("Could not set local value of characteristic (UUID: %s)", characteristicUuid));
                return false;
            }

            // Configure the target characteristic
            targetCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            // Create command and add to queue
            WriteCharacteristicCommand writeCommand = new WriteCharacteristicCommand(commandListener, gatt, targetCharacteristic, data);
            commandQueue.enqueue(writeCommand);

            return true;
        }

    /**************************************************Required Interface methods******************************************************/

    @Override
    public boolean isConnected() {
        // Despite the name, this queues a firmware revision read. The answer comes back through
        // BACtrackFirmwareVersion, and false means the read could not be queued.
        return requestCharacteristicRead(
                ProprietaryServiceUuids.deviceInfoServiceUuid,
                ProprietaryCharacteristicUuids.firmwareRevisionUuid);
    }

    @Override
    public boolean isScanning() {
        Log.d(logTag, "Requesting getSerialNumber");
        // Queues a serial number read; the result is delivered through BACtrackSerial.
        return requestCharacteristicRead(
                ProprietaryServiceUuids.deviceInfoServiceUuid,
                ProprietaryCharacteristicUuids.serialNumberUuid);
    }

    @Override
    public boolean isReady() {
        // Reports the parser's current use count, which is whatever the most recent handled packet
        // left it as.
        apiCallback.BACtrackUseCount(mobileParser.getUseCount());
        return true;
    }

    @Override
    public void reset() {
        apiCallback.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isEnabled() {
        byte[] data = new byte[4];
        data[0] = ControlBytes.SERIAL_START_OF_MSG;
        data[1] = 0x72;
        data[2] = 0x03;
        data[3] = ControlBytes.SERIAL_END_OF_MSG;
        // Writes to the same service UUID that getServiceUuid reports.
        return writeCharacteristic(data, ProprietaryServiceUuids.proprietaryService0001,
                ProprietaryCharacteristicUuids.proprietaryCharacteristic0002);
    }

    public boolean testCall() {
        Log.e(logTag, "testCall currently not used for Mobile");
        return false;
    }

    @Override
    public boolean isPaired() {
        throw new UnsupportedOperationException();
    }

    private int ledOneIntensity = 0;
    private int ledTwoIntensity = 0;

    @Override
    public boolean setNotifications(boolean value) {
        // True maps to 0xff and false to 0x00, sent through setPriority.
        int newValue = (value ? 0xff : 0x00);
        return setPriority(newValue);
    }

    @Override
    public boolean setIndications(boolean value) {
        int newValue = (value ? 0xff : 0x00);
        return setMtu(newValue);
    }

    @Override
    public boolean setReadEnabled(boolean value) {
        if (value) {
            // Uses the same service and characteristic as setPriority and setMtu.
            byte[] data = new byte[]{1, 1};
            return writeCharacteristic(data, ProprietaryServiceUuids.proprietaryService1001, ProprietaryCharacteristicUuids.proprietaryCharacteristic1002);
        }
        // Disabling resends the last setPriority value, which is 0 if setPriority was never
        // called.
        return this.setPriority(ledOneIntensity);
    }

    @Override
    public boolean setWriteEnabled(boolean value) {
        if (value) {
            byte[] data = new byte[]{1, 2};
            return writeCharacteristic(data, ProprietaryServiceUuids.proprietaryService1001, ProprietaryCharacteristicUuids.proprietaryCharacteristic1002);
        }
        // Disabling resends the last setMtu value, which is 0 if setMtu was never called.
        return this.setMtu(ledTwoIntensity);
    }

    @Override
    public boolean setPriority(int value) {
        ledOneIntensity = value;
        // The cast keeps only the low 8 bits, so 0xff goes out as 0xFF and 256 as 0x00. The value
        // is remembered so setReadEnabled(false) can resend it.
        byte[] data = new byte[]{0, 1, (byte)value};
        return writeCharacteristic(data, ProprietaryServiceUuids.proprietaryService1001, ProprietaryCharacteristicUuids.proprietaryCharacteristic1002);
    }

    @Override
    public boolean setMtu(int value) {
        ledTwoIntensity = value;
        // The value is remembered so setWriteEnabled(false) can resend it; only the low 8 bits are
        // written.
        byte[] data = new byte[]{0, 2, (byte)value};
        return writeCharacteristic(data, ProprietaryServiceUuids.proprietaryService1001, ProprietaryCharacteristicUuids.proprietaryCharacteristic1002);
    }

    @Override
    public boolean isSupported() {
        // Queues a battery read, which ends up in updateBatteryLevel once the value is processed.
        return requestCharacteristicRead(ProprietaryServiceUuids.batteryServiceUuid, ProprietaryCharacteristicUuids.batteryLevelUuid);
    }

    @Override
    public boolean isBusy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPendingWrite() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isClosed() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isUnitSupported(BACtrackUnit unit) {
        return false;
    }

    @Override
    public boolean isCalibrating() {
        return false;
    }

    public void updateBatteryLevel(float voltage) {
        // The first reading is classified at once. After that, the level only moves when two
        // consecutive readings fall in the same band. Here the lower band edge is inclusive, so
        // exactly 3.7 V gives level 1; in the two-reading checks below the upper edge is
        // inclusive, so 3.7 V counts as the dead band.
        if (batteryLevel < 0) { // if we don't have a battery level yet
            if (voltage < voltageLow) {
                batteryLevel = 0;

            } else if (voltage < voltageMid) {
                batteryLevel = 1;

            } else if (voltage < voltageHigh) {
                batteryLevel = 2;

            } else if (voltage < voltageMax) {
                batteryLevel = 3;

            } else { // voltage >= voltageMax
                batteryLevel = 4;
            }
        }

        // Else only report battery if the value has changed 2 times in a row (so avoid "bounces")

        // IF within dead range twice in a row
        else if (voltage <= voltageLow && lastVoltage <= voltageLow) {
            batteryLevel = 0;
        }
        // IF within low range twice in a row
        else if (voltage > voltageLow && lastVoltage > voltageLow && voltage <= voltageMid && lastVoltage <= voltageMid) {
            batteryLevel = 1;
        }
        // IF within mid range twice in a row
        else if (voltage > voltageMid && lastVoltage > voltageMid && voltage <= voltageHigh && lastVoltage <= voltageHigh) {
            batteryLevel = 2;
        }
        // IF within high range twice in a row
        else if (voltage > voltageHigh && lastVoltage > voltageHigh && voltage <= voltageMax && lastVoltage <= voltageMax) {
            batteryLevel = 3;
        }
        // IF within maxed range twice in a row
        else if (voltage > voltageMax && lastVoltage > voltageMax) {
            batteryLevel = 4;
        }

        // Update last voltage
        lastVoltage = voltage;

        // Fired on every reading, including when the level did not change.
        apiCallback.BACtrackBatteryLevel(batteryLevel);
    }

    /**
     * Processes recently read and notified characteristic data.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        processCharacteristic(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Read callbacks are ignored in this class. Only notifications and write confirmations
        // reach processCharacteristic, so a written characteristic's echoed value is parsed like a
        // notification.
        processCharacteristic(gatt, characteristic);
    }

    /**
     * Process the value of a characteristic by determining what characteristic it represents and then parsing it accordingly.
     *
     * @param characteristic The characteristic who's value is to be processed
     */
    public void processCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Determine which characteristic is to be processed using its UUID
        UUID characteristicUUID = characteristic.getUuid();

        // Retrieve the value of the characteristic
        byte[] valueRead = characteristic.getValue();
        if (valueRead == null) {
            Log.e(logTag, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUUID));
            return;
        }

        // Process each characteristic accordingly
        if (characteristicUUID.equals(ProprietaryCharacteristicUuids.firmwareRevisionUuid)) {
            // Return the firmware version read from the device
            String firmwareVersion = new String(valueRead);
            Log.d(logTag, String.format("Firmware version read: %s", firmwareVersion));
            apiCallback.BACtrackFirmwareVersion(firmwareVersion);
        }
        // Process battery characteristic
        else if (characteristicUUID.equals(ProprietaryCharacteristicUuids.batteryLevelUuid)) {
            // Convert the raw unsigned byte into a voltage
            byte voltageByte = valueRead[0];
            Log.d(logTag, String.format("Battery voltage read: %s", voltageByte));

            // Masks to an unsigned 0 to 255 and maps it linearly to volts, about 0.012 V per step
            // from a 3.0 V floor. For example, 0x64 (100) gives about 4.2 V, 0 gives 3.0 V and 255
            // gives about 6.06 V. Without the mask, bytes above 0x7F would give voltages below
            // 3.0.
            updateBatteryLevel((voltageByte & 0xFF) * 0.01f * 1.1999998f + 3.0f);

            // Passes the raw signed byte, not the masked value used for the voltage.
            apiCallback.setSensorState(voltageByte);
        }
        // Process user characteristic
        else if (characteristicUUID.equals(ProprietaryCharacteristicUuids.proprietaryCharacteristic0003)) {
            mobileParser.handlePacket(valueRead, apiCallback, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        }
        // Process serialNumber
        else if (characteristicUUID.equals(ProprietaryCharacteristicUuids.serialNumberUuid)) {
            apiCallback.BACtrackSerial(new String(valueRead));
        }
        else {
            Log.d(logTag, String.format("Unknown characteristic read: %s is %s", characteristicUUID, HexUtils.toSpacedHexString(valueRead)));
        }
    }


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int newState) {
        Log.d(logTag, "Service discovery completed successfully");

        // On API level 24, disconnect if at most one service was discovered
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N && this.gatt.getServices().size() <= 1) {
            this.gatt.disconnect();
            return;
        }

        // Set the services discovered flag
        this.servicesDiscovered = true;
    }

    /**--------------------------------Implemented Interface Methods that are needed Include----------------------------------------------------**/
    @Override
    public UUID getServiceUuid() {
        return ProprietaryServiceUuids.proprietaryService0001;
    }

    @Override
    public UUID getWriteUuid() {
        return ProprietaryCharacteristicUuids.proprietaryCharacteristic0003;
    }

    @Override
    public UUID getNotifyUuid() {
        return ClientConfigUuid.clientConfigDescriptorUuid;
    }
}
