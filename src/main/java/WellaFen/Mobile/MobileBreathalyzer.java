package WellaFen.Mobile;

import WellaFen.API.BACtrackDeviceListener;
import WellaFen.API.BLEGattHandler;
import WellaFen.Commands.Command;
import WellaFen.Commands.CommandQueue;
import WellaFen.Commands.ReadCharacteristicCommand;
import WellaFen.Commands.WriteCharacteristicCommand;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.BACtrackUnit;
import WellaFen.Utilities.HexUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import gatt.legacy.CharacteristicUuids;
import gatt.legacy.ClientConfigUuid;
import gatt.legacy.GattServiceUuids;
import WellaFen.Constants.ControlBytes;
import gatt.legacy.RawCommands;

import java.util.UUID;

/**
 * This class represents the BACtrack Mobile Breathalyzer (V1.0), and implements the required
 * functionality from the BLEGattHandler interface class, for scheduling BLE Gatt calls specific to
 * that device, and to centralize all of such code in one class.
 * <p/>
 * The BACtrack Mobile Breathalyzer (V1.0) is deprecated.
 */
public class MobileBreathalyzer implements BLEGattHandler {

    /**
     * Advertised device name for breathalyzer
     */
    public static final String DEVICE_NAME = "SmartBreathalyzer";

    private static final String LOG_TAG = "WellaFen_Mobile";

    //Different approximate voltages reported per bar of battery for V1.0
    private static final float VOLTAGE_HIGH = 5.9f;
    private static final float VOLTAGE_MID_HIGH = 4.0f;
    private static final float VOLTAGE_MID = 3.8f;
    private static final float VOLTAGE_LOW = 3.7f;

    private final Context context;
    private final BACtrackDeviceListener listener;
    private final CommandQueue commandQueue;
    private final Command.CommandListener commandListener;

    private boolean connected;
    private boolean servicesDiscovered;
    private boolean pulseLedOne = false;
    private boolean pulseLedTwo = false;
    private MobileMessageHandler messageHandler;


    private float lastVoltage;
    private int batteryLevel;
    private BluetoothGatt gatt;

    /**
     * Constructor for creating device of this type.
     *
     * @param context        application context
     * @param commandQueue   command queue to be used for scheduling of interactions with the device
     * @param commandListener listener handed to each command this device queues
     * @param gatt           reference to this devices gatt instance
     * @param listener       listener receiving the device events
     */
    public MobileBreathalyzer(Context context,
                              CommandQueue commandQueue,
                              Command.CommandListener commandListener,
                              BluetoothGatt gatt,
                              BACtrackDeviceListener listener) {
        Log.w(LOG_TAG, "Warning: Breathalyzer V1 is deprecated");
        messageHandler = new MobileMessageHandler();

        this.context = context;
        this.commandQueue = commandQueue;
        this.listener = listener;
        this.commandListener = commandListener;
        this.gatt = gatt;
        // Nothing in this class sets connected back to false.
        this.connected = true;

        Log.d(LOG_TAG, "WellaFen created successfully.");

        // The value -1 means no reading yet. A negative batteryLevel sends the next reading down
        // the first-reading path.
        lastVoltage = -1f;
        batteryLevel = -1;
    }

    /**
     * Sends flag status to mobile breathalyzer
     *
     * @return true if command enqueued
     */
    private boolean sendFlags() {
        // Both flags go out in one byte: bit 0 is pulseLedOne and bit 1 is pulseLedTwo, so both
        // set gives 3. Each setter therefore resends the other flag's current state too.
        byte flags = 0;
        if (this.pulseLedOne) flags += 1;
        if (this.pulseLedTwo) flags += 2;

        return writeCharacteristic(new byte[]{flags}, GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFF8);
    }

    /**
     * Generic read method for any read-enabled characteristic.
     *
     * @param serviceUuid        service enclosing the characteristic
     * @param characteristicUuid characteristic to be read
     * @return true if command queued
     */
    private boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        // Reads are refused until services are discovered. Writes do not check either flag.
        if (!this.connected) {
            Log.e(LOG_TAG, "Cannot request characteristic read: mBreathalyzerIsConnected is false");
            return false;
        }

        if (!this.servicesDiscovered) {
            Log.e(LOG_TAG, "Cannot request characteristic read: mServicesDiscovered is false");
            return false;
        }

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            Log.e(LOG_TAG, "Cannot request characteristic read: service is null");
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Log.e(LOG_TAG, "Cannot request characteristic read: characteristic is null");
            return false;
        }

        ReadCharacteristicCommand cmd = new ReadCharacteristicCommand(commandListener, gatt, characteristic);

        commandQueue.enqueue(cmd);

        return true;
    }

    /**
     * Write message
     *
     * @param messageBytes raw message data
     * @return true if method successful (queued command).
     */
    private boolean writeMessage(byte[] messageBytes) {
        // all messages will write to FFA1
        return writeCharacteristic(MobileMessageHandler.buildPacket(messageBytes), GattServiceUuids.serviceFFA0, CharacteristicUuids.characteristicFFA1);
    }

    /**
     * Generic method to write to a given characteristic
     *
     * @param value              value to write
     * @param serviceUuid        service UUID enclosing characteristic to be written
     * @param characteristicUuid characteristic UUID to be written
     * @return true if command queued
     */
    private boolean writeCharacteristic(byte[] value, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = null;
        if (service != null) {
            characteristic = service.getCharacteristic(characteristicUuid);
        }

        if (characteristic == null) {
            Log.e(LOG_TAG, String.format("Characteristic (UUID: %s) is null", characteristicUuid));
            return false;
        }

        if (!characteristic.setValue(value)) {
            Log.e(LOG_TAG, String.format("Could not set local value of characteristic (UUID: %s)", characteristicUuid));
            return false;
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        WriteCharacteristicCommand cmd = new WriteCharacteristicCommand(commandListener, gatt, characteristic, value);

        commandQueue.enqueue(cmd);
        return true;
    }

    @Override
    public boolean isConnected() {
        // The result only tells whether the read was queued, not the device state.
        return readCharacteristic(GattServiceUuids.deviceInfoServiceUuid, CharacteristicUuids.firmwareRevisionUuid);
    }

    @Override
    public boolean isScanning() {
        return readCharacteristic(GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFF1);
    }

    @Override
    public boolean isReady() {
        // Reports the cached use count, which is -1 until a status packet carrying one has
        // arrived.
        listener.BACtrackUseCount(messageHandler.getUseCount());
        return true;
    }

    @Override
    public boolean isSupported() {
        return readCharacteristic(GattServiceUuids.batteryServiceUuid, CharacteristicUuids.batteryLevelUuid);
    }

    @Override
    public boolean isUnitSupported(BACtrackUnit unit) {
        //Dont need to handle for mobile v1
        return false;
    }

    @Override
    public boolean isPaired() {

        return writeCharacteristic(ControlBytes.CMD_RESET_TIMEOUT, GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFFB);
    }


    @Override
    public boolean setNotifications(boolean enabled) {
        int notifVal = 0;
        if (enabled) {
            // The cast keeps the bit pattern, so 0x9F is written as the byte 0x9F.
            notifVal = 0x9F;
        }

        return writeCharacteristic(new byte[]{(byte) notifVal}, GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFF6);
    }

    @Override
    public boolean setIndications(boolean enabled) {
        int indVal = 0;
        if (enabled) {
            indVal = 0x9F;
        }

        return writeCharacteristic(new byte[]{(byte) indVal}, GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFF7);
    }

    @Override
    public boolean setReadEnabled(boolean enabled) {
        this.pulseLedOne = enabled;
        return sendFlags();
    }

    @Override
    public boolean setWriteEnabled(boolean enabled) {
        this.pulseLedTwo = enabled;
        return sendFlags();
    }

    @Override
    public boolean setPriority(int priority) {
        // This writes to the same characteristic as setNotifications. The mask keeps the low 8
        // bits, so 300 becomes 44 and -1 becomes 0xFF.
        priority = priority & 0xFF; //This is called by value, not flag, so we mask and pass the value
        return writeCharacteristic(new byte[]{(byte) priority}, GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFF6);
    }

    @Override
    public boolean setMtu(int mtu) {
        // This writes to the same characteristic as setIndications, and uses the same low-8-bit
        // masking as setPriority.
        mtu = mtu & 0xFF; //This is called by value, not flag,so we mask and pass the value
        return writeCharacteristic(new byte[]{(byte) mtu}, GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFF7);
    }

    @Override
    public boolean isEnabled() {
        return writeMessage(RawCommands.startCountdown);
    }

    @Override
    public boolean isCalibrating() {
        //Dont need to handle for mobile v1
        return false;
    }

    @Override
    public boolean isBusy() {
        return readCharacteristic(GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFFE);
    }

    @Override
    public boolean hasPendingWrite() {
        return readCharacteristic(GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFFC);
    }

    @Override
    public boolean isClosed() {
        return readCharacteristic(GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFF9);
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void reset() {
        // reset only re-sends the connected event to the listener.
        this.listener.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_MOBILE);
    }

    public boolean testCall() {
        //Dont need to handle for mobile v1
        Log.e(LOG_TAG, "testCall currently not used for Mobile");
        return false;
    }

    /**
     * Store new voltage reading, and update to one of four battery levels, prepare to update to listener
     *
     * @param newVoltage voltage extracted from packet
     */
    public void updateBatteryLevel(float newVoltage) {
        //If batteryLevel flag is unset, initialize based on new received voltage
        if (batteryLevel < 0) {
            // The first reading alone sets the level. Here a value exactly on a boundary counts in
            // the upper band: 3.7 V gives 1, not 0.
            if (newVoltage < VOLTAGE_LOW) {
                batteryLevel = 0;
            } else if (newVoltage < VOLTAGE_MID) {
                batteryLevel = 1;
            } else if (newVoltage < VOLTAGE_MID_HIGH) {
                batteryLevel = 2;
            } else if (newVoltage < VOLTAGE_HIGH) {
                batteryLevel = 3;
            } else {
                batteryLevel = 4;
            }
        } else {
            //update based on new received voltage
            if (newVoltage <= VOLTAGE_LOW && lastVoltage <= VOLTAGE_LOW) {
                batteryLevel = 0;
            } else if (newVoltage > VOLTAGE_LOW && lastVoltage > VOLTAGE_LOW && newVoltage <= VOLTAGE_MID && lastVoltage <= VOLTAGE_MID) {
                batteryLevel = 1;
            } else if (newVoltage > VOLTAGE_MID && lastVoltage > VOLTAGE_MID && newVoltage <= VOLTAGE_MID_HIGH && lastVoltage <= VOLTAGE_MID_HIGH) {
                batteryLevel = 2;
            } else if (newVoltage > VOLTAGE_MID_HIGH && lastVoltage > VOLTAGE_MID_HIGH && newVoltage <= VOLTAGE_HIGH && lastVoltage <= VOLTAGE_HIGH) {
                batteryLevel = 3;
            } else if (newVoltage > VOLTAGE_HIGH && lastVoltage > VOLTAGE_HIGH) {
                batteryLevel = 4;
            }
        }

        //now store this voltage as last voltage read
        lastVoltage = newVoltage;
        // The listener is told on every reading, even when the level did not change.
        this.listener.BACtrackBatteryLevel(batteryLevel);
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        //When breathalyzer changes a given value on its own, re-read it
        ReadCharacteristicCommand command = new ReadCharacteristicCommand(commandListener, this.gatt, characteristic);

        commandQueue.enqueue(command);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        //Not used for Mobile V1
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        //Not used for Mobile V1
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        UUID characteristicUuid = characteristic.getUuid();

        // A null value is logged and dropped without notifying the listener.
        byte[] valueRead = characteristic.getValue();
        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
            return;
        }

        if (characteristicUuid.equals(CharacteristicUuids.firmwareRevisionUuid)) {
            String firmwareRevision = new String(valueRead);
            Log.d(LOG_TAG, String.format("Firmware version read: %s", firmwareRevision));
            this.listener.BACtrackFirmwareVersion(firmwareRevision);
        } else if (characteristicUuid.equals(CharacteristicUuids.characteristicFFF1)) {
            String hex = HexUtils.toHexString(valueRead);
            Log.d(LOG_TAG, String.format("Serial Hex read: %s", hex));
            this.listener.BACtrackSerial(hex);
        } else if (characteristicUuid.equals(CharacteristicUuids.batteryLevelUuid)) {
            // Expects at least one byte in the value.
            byte uBatteryLevel = valueRead[0];
            Log.d(LOG_TAG, String.format("Battery voltage read: %s", uBatteryLevel));
            // Masking reads the byte as unsigned, and each step adds 0.012 V to a 3.0 V base. For
            // example, a raw 70 gives 70 × 0.012 + 3.0 = 3.84 V, and a raw 255 gives about 6.06 V.
            float voltage = (uBatteryLevel & 0xFF) * 0.01f * 1.1999998f + 3.0f;
            this.updateBatteryLevel(voltage);

            // The listener gets the raw byte here, not the converted voltage.
            this.listener.setSensorState(uBatteryLevel);
        } else if (characteristicUuid.equals(CharacteristicUuids.characteristicFFFE)) {
            int transmitPower = 0;
            byte uTransmitPower = valueRead[0];

            // Only raw values 0 to 3 are mapped. Any other value reports 0.
            if (uTransmitPower == 0) {
                transmitPower = -23;
            } else if (uTransmitPower == 1) {
                transmitPower = -6;
            } else if (uTransmitPower == 2) {
                transmitPower = 0;
            } else if (uTransmitPower == 3) {
                transmitPower = 4;
            }

            Log.d(LOG_TAG, String.format("Transmit power read: %s", transmitPower));
            this.listener.setMode((byte) transmitPower);
        } else if (characteristicUuid.equals(CharacteristicUuids.characteristicFFFC)) {

            Log.d(LOG_TAG, String.format("Calibration results read: %s", HexUtils.toSpacedHexString(valueRead)));
            this.listener.writePacket(valueRead);
        } else if (characteristicUuid.equals(CharacteristicUuids.characteristicFFF9)) { //protection byte

            Log.d(LOG_TAG, String.format("Protection bytes read: %s", HexUtils.toSpacedHexString(valueRead)));
            this.listener.handleResponse(valueRead);
        } else if (characteristicUuid.equals(CharacteristicUuids.characteristicFFA2)) {
            // Packets on FFA2, the UUID returned by getWriteUuid, are parsed by the message
            // handler.
            this.messageHandler.handlePacket(valueRead, this.listener, BACTrackDeviceType.BACTrackDeviceType_MOBILE);
        } else {
            Log.d(LOG_TAG, String.format("Unknown characteristic read: %s is %s", characteristicUuid, HexUtils.toSpacedHexString(valueRead)));
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int newState) {
        Log.d(LOG_TAG, "Service discovery completed successfully");

        // On Android 7.0, disconnect if discovery found at most one service
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N && this.gatt.getServices().size() <= 1) {
            this.gatt.disconnect();
            return;
        }

        servicesDiscovered = true;
    }

    @Override
    public UUID getServiceUuid() {
        return GattServiceUuids.serviceFFA0;
    }

    @Override
    public UUID getWriteUuid() {
        return CharacteristicUuids.characteristicFFA2;
    }

    @Override
    public UUID getNotifyUuid() {
        return ClientConfigUuid.clientConfigDescriptorUuid;
    }
}
