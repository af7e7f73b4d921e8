/*
 * Talks to a breathalyzer over Bluetooth LE GATT. Requests become read or write commands on a
 * shared CommandQueue, and the device's replies come back as notifications or characteristic
 * callbacks that are turned into BACtrackDeviceListener events. Reads succeed only after
 * onConnectionStateChange has set servicesDiscovered and queued the serial-number read. Battery
 * level keeps its state in batteryLevel and lastVoltage across voltage reports. The blow countdown
 * runs on its own Timer thread and shares the blowing and blowAborted flags with the notification
 * path.
 */
package WellaFen.C6;

import WellaFen.API.BACtrackDeviceListener;
import WellaFen.API.BLEGattHandler;
import WellaFen.Commands.Command;
import WellaFen.Commands.CommandQueue;
import WellaFen.Commands.ReadCharacteristicCommand;
import WellaFen.Commands.WriteCharacteristicCommand;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.BACtrackUnit;
import WellaFen.Constants.Errors;
import WellaFen.Utilities.HexUtils;

import gatt.profile.ClientConfigUuid;
import gatt.profile.DeviceInfoUuids;
import gatt.profile.OpcodeValues;
import gatt.profile.PayloadConstants;
import gatt.profile.ServiceUuids;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Public request methods only queue commands and report whether queuing worked. Their answers
 * arrive later through onCharacteristicChanged or onCharacteristicWrite, which turn them into
 * listener callbacks.
 */
public class BreathalyzerC6C8Controller implements BLEGattHandler, Command.CommandListener {

    public static final String FAMILY_NAME = "C_Family";
    private static final String LOG_TAG = "WellaFen_C6_C8";
    private static final int C6_SERIAL_PREFIX = 0x30;
    private static final int C8_SERIAL_PREFIX = 0x31;
    private static final float VOLTAGE_STEP_1 = 1.0f;
    private static final float VOLTAGE_STEP_2 = 1.25f;
    private static final float VOLTAGE_STEP_3 = 1.5f;
    private static final float VOLTAGE_STEP_4 = 1.6f;
    ReentrantLock lock = new ReentrantLock();
    private final BACtrackDeviceListener callback;
    private final CommandQueue commandQueue;
    /**
     * Stays false until onConnectionStateChange runs, and requestCharacteristicRead refuses every
     * read until then. Writes through writeCharacteristic do not check this flag.
     */
    private boolean servicesDiscovered;
    private BluetoothGatt gatt;
    private boolean breathalyzerConnected;
    private Command.CommandListener commandCallback;
    /**
     * Starts at -1 and is updated after every voltage report, so the battery banding can compare
     * each new reading with the one before it.
     */
    private float lastVoltage;
    private int batteryLevel;
    /**
     * Set by any error status and read by the running blow timer, which cancels itself on its next
     * tick when it sees true. The blow-now status clears it again, so an earlier error does not
     * stop the next blow's timer.
     */
    private boolean blowAborted = false;
    /**
     * Stops a second 0x03 status from starting another timer while one is running. The timer
     * clears it when it finishes or aborts.
     */
    private boolean blowing;

    /**
     * Queued commands report to the commandCallback passed in here, not to this object's own
     * CommandListener methods. A batteryLevel of -1 marks that no voltage has been seen yet.
     */
    public BreathalyzerC6C8Controller(Context context,
                                      CommandQueue commandQueue,
                                      Command.CommandListener commandCallback,
                                      BluetoothGatt gatt,
                                      BACtrackDeviceListener callback) {
        this.commandQueue = commandQueue;
        this.commandCallback = commandCallback;
        this.callback = callback;
        this.gatt = gatt;
        this.breathalyzerConnected = true;
        Log.d(LOG_TAG, "WellaFen created successfully.");
        lastVoltage = -1;
        batteryLevel = -1;
        blowing = false;
    }


    /**
     * Its return type is boolean, but it throws before returning, so callers never get a value.
     */
    private boolean notSupported() {
        throw new UnsupportedOperationException();
    }

    /**
     * Flags the blow as aborted before notifying the listener, so a blow timer that is running
     * stops on its next 100 ms tick.
     */
    private void handleError(Byte errorCode) {
        blowAborted = true;
        callback.BACtrackError(errorCode);
    }


    /**
     * Checks the connection flag, service discovery, the service and then the characteristic, and
     * logs the first one that fails. True means only that the read was queued. The value itself
     * arrives later through a GATT callback.
     */
    private boolean requestCharacteristicRead(UUID serviceUuid, UUID characteristicUuid) {
        if (!breathalyzerConnected) {
            Log.e(LOG_TAG, "Cannot request characteristic read: mBreathalyzerIsConnected is false");
            return false;
        } else if (!servicesDiscovered) {
            Log.e(LOG_TAG, "Cannot request characteristic read: mServicesDiscovered is false");
            return false;
        } else {
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null) {
                Log.e(LOG_TAG, "Cannot request characteristic read: service is null");
                return false;
            } else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic == null) {
                    Log.e(LOG_TAG, "Cannot request characteristic read: characteristic is null");
                    return false;
                } else {
                    ReadCharacteristicCommand readCommand = new ReadCharacteristicCommand(commandCallback, gatt, characteristic);
                    commandQueue.enqueue(readCommand);
                    return true;
                }
            }
        }
    }

    /**
     * Every device command goes to the same custom characteristic in the secondary service, which
     * is also the UUID whose notifications handleNotification parses.
     */
    private boolean sendCommand(byte[] payload) {
        return writeCharacteristic(payload, ServiceUuids.secondaryServiceUuid, DeviceInfoUuids.customCharacteristicUuid);

    }


    /**
     * A missing service and a missing characteristic both end in the same "characteristic is null"
     * branch, because the characteristic stays null when the service lookup fails.
     */
    private boolean writeCharacteristic(byte[] payload, UUID serviceUuid, UUID characteristicUuid) {
        Log.d(LOG_TAG, "sending bytes");
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = null;

        if (service != null) {
            characteristic = service.getCharacteristic(characteristicUuid);
        }

        if (characteristic == null) {
            Log.e(LOG_TAG, String.format("Characteristic (UUID: %s) is null", characteristicUuid));
            return false;
        } else if (!characteristic.setValue(payload)) {
            Log.e(LOG_TAG, String.format("Could not set local value of characteristic (UUID: %s)", characteristicUuid));
            return false;
        } else {
            Log.d(LOG_TAG, String.format("Sending bytes %s to characteristic (UUID: %s)", HexUtils.toSpacedHexString(payload), characteristicUuid));
            // WRITE_TYPE_DEFAULT asks for a write with response, so the stack reports completion
            // before the queue moves on.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            WriteCharacteristicCommand sendCommand = new WriteCharacteristicCommand(commandCallback, gatt, characteristic, payload);
            commandQueue.enqueue(sendCommand);
            return true;
        }
    }

    /**
     * Queues a firmware-revision read. The version string reaches the listener through
     * BACtrackFirmwareVersion in onCharacteristicWrite.
     */
    @Override
    public boolean isConnected() {
        return requestCharacteristicRead(ServiceUuids.deviceInfoServiceUuid, DeviceInfoUuids.firmwareRevisionUuid);
    }

    /**
     * Queues a serial-number read, which onCharacteristicWrite turns into serial callbacks and,
     * for known prefixes, a connected event with the device type.
     */
    @Override
    public boolean isScanning() {
        Log.d(LOG_TAG, "Requesting getSerialNumber");
        return requestCharacteristicRead(ServiceUuids.deviceInfoServiceUuid, DeviceInfoUuids.serialNumberUuid);
    }

    /**
     * Asks the device for its use count. The reply is a 0x85 notification whose count goes to
     * BACtrackUseCount.
     */
    @Override
    public boolean isReady() {
        return sendCommand(PayloadConstants.requestUseCount);
    }

    /**
     * Starts the device countdown. Progress then arrives as 0x80/0x01 notifications carrying the
     * current count.
     */
    @Override
    public boolean isEnabled() {
        Log.d(LOG_TAG, "startcountdown: about to send bytes");
        return sendCommand(PayloadConstants.startCountdown);
    }

    @Override
    public boolean isPaired() {
        // not implemented
        return false;
    }

    @Override
    public boolean setNotifications(boolean isEnabled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setIndications(boolean isEnabled) {
        return false;
    }

    @Override
    public boolean setReadEnabled(boolean isEnabled) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean setWriteEnabled(boolean isEnabled) {
        return false;
    }

    @Override
    public boolean setPriority(int priority) {
        return false;
    }

    @Override
    public boolean setMtu(int mtu) {
        return false;
    }

    /**
     * Requests the battery voltage. The 0x88 reply drives reportVoltage and setSensorState.
     */
    @Override
    public boolean isSupported() {
        return sendCommand(PayloadConstants.requestBatteryVoltage);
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

    /**
     * Maps each unit to the device's own index: bac 0, mgL 1, permille 4, permilleByMass 11, mg
     * 12. Any other value, including null, falls through to 0. Permille, for example, is sent as
     * the three bytes settingCommand, unitsSetting, 4.
     */
    @Override
    public boolean isUnitSupported(BACtrackUnit unit) {
        int unitIndex = 0;

        if (unit == BACtrackUnit.BACtrackUnit_bac) {
            unitIndex = 0;
        } else if (unit == BACtrackUnit.BACtrackUnit_mgL) {
            unitIndex = 1;
        } else if (unit == BACtrackUnit.BACtrackUnit_permille) {
            unitIndex = 4;
        } else if (unit == BACtrackUnit.BACtrackUnit_permilleByMass) {
            unitIndex = 11;
        } else if (unit == BACtrackUnit.BACtrackUnit_mg) {
            unitIndex = 12;
        }

        byte[] payload = new byte[3];
        payload[0] = PayloadConstants.settingCommand;
        payload[1] = PayloadConstants.unitsSetting;
        payload[2] = (byte) unitIndex;
        return sendCommand(payload);
    }

    @Override
    public boolean isCalibrating() {
        // The isReady write is queued first, so it reaches the device before requestUnits. Its
        // result is ignored, so the return value reflects only the second write.
        isReady();
        return sendCommand(PayloadConstants.requestUnits);
    }

    @Override
    public void disconnect() {}

    @Override
    public void reset() {}

    /**
     * Puts the first reading into a band with strict less-than tests. After that the level changes
     * only when the new and the previous voltage fall in the same band, which adds hysteresis.
     * With level 2 and last 1.45 V, a new 1.55 V leaves level 2, and a following 1.56 V moves it
     * to 3.
     */
    public void updateBatteryLevel(float volts) {
        if (batteryLevel < 0) {
            if (volts < VOLTAGE_STEP_1) {
                batteryLevel = 0;
            } else if (volts < VOLTAGE_STEP_2) {
                batteryLevel = 1;
            } else if (volts < VOLTAGE_STEP_3) {
                batteryLevel = 2;
            } else if (volts < VOLTAGE_STEP_4) {
                batteryLevel = 3;
            } else {
                batteryLevel = 4;
            }
        } else {
            // If the two readings fall in different bands, no branch matches and batteryLevel
            // keeps its earlier value. The listener is still called with that value.
            if (volts <= VOLTAGE_STEP_1 && lastVoltage <= VOLTAGE_STEP_1) {
                batteryLevel = 0;
            } else if (volts > VOLTAGE_STEP_1 && lastVoltage > VOLTAGE_STEP_1 && volts <= VOLTAGE_STEP_2 && lastVoltage <= VOLTAGE_STEP_2) {
                batteryLevel = 1;
            } else if (volts > VOLTAGE_STEP_2 && lastVoltage > VOLTAGE_STEP_2 && volts <= VOLTAGE_STEP_3 && lastVoltage <= VOLTAGE_STEP_3) {
                batteryLevel = 2;
            } else if (volts > VOLTAGE_STEP_3 && lastVoltage > VOLTAGE_STEP_3 && volts <= VOLTAGE_STEP_4 && lastVoltage <= VOLTAGE_STEP_4) {
                batteryLevel = 3;
            } else if (volts > VOLTAGE_STEP_4 && lastVoltage > VOLTAGE_STEP_4) {
                batteryLevel = 4;
            }
        }

        lastVoltage = volts;
        callback.BACtrackBatteryLevel(batteryLevel);
    }

    /**
     * Runs the same first-reading banding and two-reading hysteresis as updateBatteryLevel. A
     * first reading of exactly 1.0 V gives level 1, because 1.0 is not less than VOLTAGE_STEP_1.
     */
    public void reportVoltage(float voltage) {
        if (batteryLevel < 0) {
            if (voltage < VOLTAGE_STEP_1) {
                batteryLevel = 0;
            } else if (voltage < VOLTAGE_STEP_2) {
                batteryLevel = 1;
            } else if (voltage < VOLTAGE_STEP_3) {
                batteryLevel = 2;
            } else if (voltage < VOLTAGE_STEP_4) {
                batteryLevel = 3;
            } else {
                batteryLevel = 4;
            }
        } else {
            if (voltage <= VOLTAGE_STEP_1 && lastVoltage <= VOLTAGE_STEP_1) {
                batteryLevel = 0;
            } else if (voltage > VOLTAGE_STEP_1 && lastVoltage > VOLTAGE_STEP_1 && voltage <= VOLTAGE_STEP_2 && lastVoltage <= VOLTAGE_STEP_2) {
                batteryLevel = 1;
            } else if (voltage > VOLTAGE_STEP_2 && lastVoltage > VOLTAGE_STEP_2 && voltage <= VOLTAGE_STEP_3 && lastVoltage <= VOLTAGE_STEP_3) {
                batteryLevel = 2;
            } else if (voltage > VOLTAGE_STEP_3 && lastVoltage > VOLTAGE_STEP_3 && voltage <= VOLTAGE_STEP_4 && lastVoltage <= VOLTAGE_STEP_4) {
                batteryLevel = 3;
            } else if (voltage > VOLTAGE_STEP_4 && lastVoltage > VOLTAGE_STEP_4) {
                batteryLevel = 4;
            }
        }

        lastVoltage = voltage;
        callback.BACtrackBatteryLevel(batteryLevel);
    }


    /**
     * The first byte selects the message family. 0x80 carries a status code and a count, 0x85
     * carries a setting reply, and 0x88 carries a voltage. Each branch checks the length its
     * indexes need, logs, and drops short payloads. Unknown first bytes and unknown status codes
     * are ignored.
     */
    public void handleNotification(byte[] payload) {
        if (payload == null || payload.length == 0) {
            Log.e(LOG_TAG, "Notification payload is empty");
            return;
        }
        switch (payload[0]) {
            case (byte) 0x80:
                if (payload.length < 3) {
                    Log.e(LOG_TAG, "Status notification payload too short");
                    break;
                }
                // Read before the inner switch for every status, but only the countdown status
                // uses it.
                byte currentCount = payload[2];
                switch (payload[1]) {
                    case (byte) 0x01:
                        //it's a countdown
                        callback.BACtrackCountdown(currentCount);
                        break;
                    case OpcodeValues.blowNowStatus:
                        blowAborted = false;
                        callback.BACtrackStart();
                        break;
                    case (byte) 0x03:
                        // Starts a timer that fires right away and then every 100 ms. Each tick
                        // reports the remaining fraction 1 - elapsed/4000, so at 1000 ms the
                        // listener gets 0.75. After 4000 ms it reports 0 and then
                        // BACtrackAnalyzing.
                        if (!blowing) {
                            blowing = true;
                            final Timer blowTimer = new Timer("blowTimer");
                            final long startTime = System.currentTimeMillis();
                            blowTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    long elapsed = System.currentTimeMillis() - startTime;
                                    if (!blowAborted) {
                                        if (elapsed < 4000) {
                                            callback.BACtrackBlow(1 - (float) elapsed / 4000);
                                        } else {
                                            // Cancels from inside the task, so this is the last
                                            // tick. Clearing blowing lets a later 0x03 status
                                            // start a new timer.
                                            blowTimer.cancel();
                                            blowing = false;
                                            callback.BACtrackBlow(0);
                                            callback.BACtrackAnalyzing();
                                        }
                                    } else { // blow aborted
                                        // Resets both flags, so the next blow-now and blowing
                                        // statuses start with a clean state.
                                        blowAborted = false;
                                        blowing = false;
                                        blowTimer.cancel();
                                    }
                                }
                            }, 0, 100);
                        }
                        break;
                    case (byte) 0x0D:
                        // no action for this status
                        break;
                    case (byte) 0x06:
                        //got a result
                        if (payload.length < 5) {
                            Log.e(LOG_TAG, "Result notification payload too short");
                            break;
                        }
                        // Treats bytes 3 and 4 as a big-endian count in thousandths. For bytes
                        // 0x00 and 0x50 that is 80, and 80 / 1000 gives 0.08.
                        float bac = ((((payload[3] & 0xFF) * 256) + (payload[4] & 0xFF)) / 1000f);
                        callback.BACtrackResults(bac);
                        break;
                    // Each status code maps to the code passed to BACtrackError, with 0x0B and
                    // 0x0C both reporting the temperature error. Every one of these also aborts a
                    // running blow timer.
                    case OpcodeValues.timeOutStatus:
                        handleError(Errors.ERROR_TIME_OUT);
                        break;
                    case OpcodeValues.blowErrorStatus:
                        handleError(Errors.ERROR_BLOW_ERROR);
                        break;
                    case OpcodeValues.unknownErrorStatus:
                        handleError(Errors.ERROR_UNKNOWN_ERROR);
                        break;
                    case OpcodeValues.lowBatteryStatus:
                        handleError(Errors.ERROR_LOW_BATTERY);
                        break;
                    case OpcodeValues.outOfTemperatureStatus0B:
                    case OpcodeValues.outOfTemperatureStatus0C:
                        handleError(Errors.ERROR_OUT_OF_TEMPERATURE);
                        break;
                    case OpcodeValues.notCalibratedStatus:
                        handleError(Errors.ERROR_NOT_CALIBRATED);
                        break;
                    case OpcodeValues.maxBacExceededStatus:
                        handleError(Errors.ERROR_MAX_BAC_EXCEEDED_ERROR);
                        break;
                }
                break;
            case (byte) 0x85:
                if (payload.length < 4) {
                    Log.e(LOG_TAG, "Setting notification payload too short");
                    break;
                }
                // When byte 2 matches the units setting, byte 3 is used as an index into
                // BACtrackUnit's declaration order. Otherwise bytes 2 and 3 are read as a
                // little-endian use count.
                if ((payload[2] & 0x00FF) == PayloadConstants.unitsSetting) {
                    int unitIndex = (payload[3] & 0x00FF);
                    BACtrackUnit[] units = BACtrackUnit.values();
                    // Indexes at or beyond the number of enum constants are logged and dropped
                    // instead of throwing ArrayIndexOutOfBoundsException.
                    if (unitIndex >= units.length) {
                        Log.e(LOG_TAG, String.format("Unknown unit index %d", unitIndex));
                        break;
                    }
                    BACtrackUnit unit = units[unitIndex];
                    callback.BACtrackUnits(unit);
                } else {
                    // Byte 2 is the low byte and byte 3 the high byte. For 0x2C and 0x01 that
                    // gives 44 + 256 = 300 uses.
                    int count = (payload[2] & 0x00FF) + ((payload[3] & 0x00FF) << 8);
                    callback.BACtrackUseCount(count);
                }

                break;
            case (byte) 0x88:
                if (payload.length < 3) {
                    Log.e(LOG_TAG, "Voltage notification payload too short");
                    break;
                }
                // Unlike the result branch, this reading is little-endian, with byte 1 low and
                // byte 2 high. For bytes 0x10 and 0x0F, (15 * 256 + 16) / 1000 gives 3.856 V.
                float volts = ((((payload[2] & 0xFF) * 256) + (payload[1] & 0xFF)) / 1000f);
                Log.d(LOG_TAG, "volts " + Float.toString(volts));
                reportVoltage(volts);
                // Subtracts 3 from the voltage, divides by 1.1999998 and then by 0.01, and narrows
                // to a byte. The float-to-byte cast truncates toward zero through int, so voltages
                // far enough below 3 give negative values.
                byte sens = (byte) (((volts - 3) / 1.1999998F) / 0.01f);
                callback.setSensorState(sens);
                break;
        }
    }

    /**
     * Only notifications from the custom command characteristic are parsed. Other UUIDs are logged
     * in hex and not forwarded.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID characteristicUuid = characteristic.getUuid();
        byte[] valueRead = characteristic.getValue();

        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
        } else if (characteristicUuid.equals(DeviceInfoUuids.customCharacteristicUuid)) {
            handleNotification(valueRead);
        } else {
            Log.d(LOG_TAG, String.format("Unrecognized Characteristic read: %s is %s", characteristicUuid, HexUtils.toSpacedHexString(valueRead)));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    /**
     * Dispatches on the characteristic UUID. Firmware becomes a string, serial number becomes a
     * hex string, FFFE becomes a transmit power, and FFFC and FFF9 are passed on as raw bytes. Any
     * UUID other than the serial number is also logged generically by the final else.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID characteristicUuid = characteristic.getUuid();
        byte[] valueRead = characteristic.getValue();
        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
            return;
        } else if (characteristicUuid.equals(DeviceInfoUuids.firmwareRevisionUuid)) {
            String str = new String(valueRead);
            Log.d(LOG_TAG, String.format("Firmware version read: %s", str));
            callback.BACtrackFirmwareVersion(str);
        } else if (characteristicUuid.equals(DeviceInfoUuids.serialNumberUuid)) {
            String str = HexUtils.toHexString(valueRead);
            Log.d(LOG_TAG, String.format("Serial Hex read: %s", str));
            callback.BACtrackSerial(str);
        } else if (characteristicUuid.equals(DeviceInfoUuids.characteristicFFFE) && valueRead.length > 0) {
            // The byte widens with its sign, so values above 0x7F become negative and match no
            // index. Those values, like any index other than 0 to 3, leave power at 0. Index 1,
            // for example, reports -6.
            int powerByte = valueRead[0];
            byte power = 0;

            // map the power level index to its transmit power value
            if (powerByte == 0x00) {
                power = -23;
            } else if (powerByte == 0x01) {
                power = -6;
            } else if (powerByte == 0x02) {
                power = 0;
            } else if (powerByte == 0x03) {
                power = 4;
            }
            Log.d(LOG_TAG, String.format("Transmit power read: %s", power));
            callback.setMode(power);
        } else if (characteristicUuid.equals(DeviceInfoUuids.characteristicFFFC)) {
            Log.d(LOG_TAG, String.format("Calibration results read: %s", HexUtils.toSpacedHexString(valueRead)));
            callback.writePacket(valueRead);

        } else if (characteristicUuid.equals(DeviceInfoUuids.characteristicFFF9)) {
            Log.d(LOG_TAG, String.format("Protection bytes read: %s", HexUtils.toSpacedHexString(valueRead)));
            callback.handleResponse(valueRead);
        }
        // For the serial-number UUID the listener has already had the hex form above. A first byte
        // matching the C6 or C8 prefix then also reports the device type and the bytes as a
        // string, so BACtrackSerial runs twice. An empty value is logged and gets no connected
        // event.
        if (characteristicUuid.equals(DeviceInfoUuids.serialNumberUuid)) {
            if (valueRead.length == 0) {
                Log.e(LOG_TAG, "Serial number value is empty");
            } else if (valueRead[0] == C6_SERIAL_PREFIX) {
                Log.d(LOG_TAG, "C6");
                callback.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_C6);
                String serialNumber = new String(valueRead);
                Log.d(LOG_TAG, String.format("Serial number read: %s", serialNumber));
                callback.BACtrackSerial(serialNumber);
            } else if (valueRead[0] == C8_SERIAL_PREFIX) {
                callback.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_C8);
                String serialNumber = new String(valueRead);
                Log.d(LOG_TAG, String.format("Serial number read: %s", serialNumber));
                callback.BACtrackSerial(serialNumber);
            }
        } else {
            Log.d(LOG_TAG, String.format("Characteristic read: %s is %s", characteristicUuid, HexUtils.toSpacedHexString(valueRead)));
        }
    }

    /**
     * Ignores newState and its gatt argument and works with the stored gatt. It queues the
     * serial-number read that produces the connected event, and only then marks services as
     * discovered, which lets later reads pass their guard.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int newState) {
        Log.d(LOG_TAG, "Service discovery completed successfully");
        BluetoothGattService service = this.gatt.getService(ServiceUuids.deviceInfoServiceUuid);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(DeviceInfoUuids.serialNumberUuid);
            ReadCharacteristicCommand readCommand = new ReadCharacteristicCommand(commandCallback, this.gatt, characteristic);
            commandQueue.enqueue(readCommand);
        }
        servicesDiscovered = true;
    }

    @Override
    public void commandFailed(Command command) {

    }

    @Override
    public void commandComplete(Command command) {

    }

    @Override
    public void commandCancelled(Command command) {

    }

    @Override
    public void commandTimedOut(Command command) {

    }

    @Override
    public UUID getServiceUuid() {
        return ServiceUuids.secondaryServiceUuid;
    }

    @Override
    public UUID getWriteUuid() {
        return DeviceInfoUuids.customCharacteristicUuid;
    }

    @Override
    public UUID getNotifyUuid() {
        return ClientConfigUuid.clientConfigDescriptorUuid;
    }
}
