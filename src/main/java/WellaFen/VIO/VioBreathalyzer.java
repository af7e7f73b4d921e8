/*
 * Runs a framed message protocol over a BLE GATT connection. Outgoing payloads are wrapped by
 * VioMessageCodec.buildFrame and queued as characteristic writes, and reads are queued the same
 * way, all through the shared CommandQueue. Notifications from vendor characteristic 04 are
 * appended to a byte buffer that persists between calls, and extractMessage cuts complete
 * start/end framed messages out of it, possibly several per notification. Each valid message goes
 * to VioMessageCodec.dispatchMessage, and the status byte it returns becomes a voltage and then a
 * smoothed battery level for the listener. Reads are refused until onConnectionStateChange has
 * marked services discovered.
 */
package WellaFen.VIO;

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
import android.util.Log;

import ble.uuids.CharacteristicUuids;
import ble.uuids.DescriptorUuids;
import ble.uuids.ServiceUuids;
import ble.uuids.StatusCodes;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class VioBreathalyzer implements BLEGattHandler {
    public static final String NAME = "bacTrack";
    private static final String LOG_TAG = "WellaFen_VIO";
    /**
     * Voltage thresholds, in volts, that separate battery levels 0 to 4 in updateBatteryLevel.
     */
    private static final float LEVEL_LOW = 3.7f;
    private static final float LEVEL_MEDIUM = 3.8f;
    private static final float LEVEL_HIGH = 4.0f;
    private static final float LEVEL_FULL = 5.9f;

    private final Context context;
    private final CommandQueue commandQueue;
    private final BACtrackDeviceListener callback;
    private final Command.CommandListener commandSender;
    private BluetoothGatt gatt;
    /**
     * Set true at construction; requestCharacteristicRead refuses to queue a read while it is
     * false.
     */
    private boolean connected;
    /**
     * False until onConnectionStateChange runs, so no read can be queued before then.
     */
    private boolean servicesDiscovered;
    /**
     * The previous voltage, -1 before the first reading; updateBatteryLevel compares each new
     * reading with it.
     */
    private float lastVoltage;
    /**
     * -1 means no level is known yet, which selects the plain threshold branch in
     * updateBatteryLevel.
     */
    private int levelIndex;
    /**
     * The last status byte read as a battery value; isSupported reports it, and it stays -1 until
     * a message yields one.
     */
    private byte lastBatteryByte = (byte) -1;

    // Message state (for getting messages in pieces)
    private List<Byte> buffer = new LinkedList<Byte>();

    public VioBreathalyzer(Context ctx, CommandQueue queue, Command.CommandListener sender, BluetoothGatt gatt, BACtrackDeviceListener callback) {
        this.context = ctx;
        this.commandQueue = queue;
        this.commandSender = sender;
        this.callback = callback;
        this.gatt = gatt;
        this.connected = true;
        Log.d(LOG_TAG, "WellaFen_VIO created successfully.");
        lastVoltage = -1;
        levelIndex = -1;
    }

    /**
     * Appends the new bytes to buffer, then tries to cut one message out and returns it without
     * its start and end pairs: the length byte first, then the bytes that follow it. For a length
     * byte L, the message spans L+3 bytes after the length byte, the last two being the end pair.
     * For example, L=2 takes 5 bytes and returns 4. An empty result means no complete message is
     * buffered, and a partial one is left in buffer for a later call.
     */
    private byte[] extractMessage(byte[] valueRead)
    {
        int x;
        for (x = 0; x < valueRead.length; x++)
            buffer.add(valueRead[x]);

        // At this point, buffer will contain a complete list of bytes
        // that were all read at once, or whatever was left over from
        // the last read call. We will now try to extract a message
        // from it (beginning with a 'SOM' frame and ending with an
        // 'EOM' frame).

        List<Byte> extractedData = new LinkedList<Byte>();

        // attention records that a start pair was found; the search below stops two short of the
        // end, so a found pair is always followed by a length byte.
        boolean attention = false;
        // valid is set only when the end pair sits exactly where the length byte puts it.
        boolean valid = false;
        // Try to detect attention response
        for (x = 0; x < buffer.size() - 2; x++) {
            if (buffer.get(x) == StatusCodes.frameMarker && buffer.get(x+1) == StatusCodes.frameStart) {
                attention = true;
                x += 2;
                break;
            }
        }

        if (attention) {
            // x is at the length-byte
            byte length = buffer.get(x);
            // Save length-byte
            extractedData.add(length);
            int index = x + 1;
            // Exclusive end index covering the L+3 bytes after the length byte, with the end pair
            // last.
            int limit = x + (byte)(length + 4);
            // With fewer bytes buffered, nothing is taken and the partial message waits for more
            // notifications.
            if (limit <= buffer.size()) {
                for (; index < limit; index++)
                    extractedData.add(buffer.get(index));

                int size = extractedData.size();
                // The size guard keeps the get at size-2 from going below zero when only the
                // length byte was taken.
                byte byte1 = size >= 2 ? extractedData.get(size - 2) : 0x00,
                     byte2 = extractedData.get(size - 1);

                if (byte1 == StatusCodes.frameMarker && byte2 == StatusCodes.frameEnd) {
                    // Extracted message has a valid EOM; remove it
                    // from the returned data
                    valid = true;
                    extractedData.subList(extractedData.size() - 2, extractedData.size()).clear();
                } else {
                    // Drop everything before the length-byte
                    buffer.subList(0, x).clear();
                }
            }
            // On success x now points just past the end pair, and buffer is trimmed up to there
            // below.
            x = index;
        }

        // Without a complete message, discard garbage bytes
        // until the buffer begins with a possible [SOM][0x02]
        if (!valid) {
            // Drops any partial extract so that only a complete message is ever returned.
            extractedData.clear();
            boolean consume = false;
            int indexes[] = {-1, -1};
            int limits[] = {StatusCodes.frameMarker, StatusCodes.frameStart};
            do {
                // Looks up the first frame marker and the first start byte anywhere in buffer.
                indexes[0] = buffer.indexOf((byte) limits[0]);
                indexes[1] = buffer.indexOf((byte) limits[1]);

                // Escape this step if indexOf returned -1
                if (indexes[0] < 0) {
                    // With no marker anywhere, none of the bytes can begin a message, so all of
                    // them are dropped.
                    buffer.clear();
                    break;
                }
                x = indexes[0] + 1;
                // Only a 0x02 right after that 0x10 makes it a start marker
                if (x < buffer.size() && buffer.get(x) == (byte) limits[1] || buffer.size() == 1) {
                    break;
                } else if (indexes[1] == x) {
                    consume = true;
                    break;
                }

                // This will remove any garbage bytes in the buffer, up to and
                // including the stray 0x10, and will allow us to recheck for
                // [SOM][0x02] properly
                buffer.subList(0, indexes[0] + 1).clear();
            } while (buffer.size() > 0);

            if (consume) {
                buffer.subList(0, x).clear();
            }
        } else {
            // Remove the extracted message from the buffer
            buffer.subList(0, x).clear();
        }

        // Transfer contents of extractedData to return variable
        byte[] octetString = new byte[extractedData.size()];
        int i = 0;
        for(byte b : extractedData) {
            octetString[i] = b;
            i++;
        }

        // Done, return data
        return octetString;
    }

    /**
     * Frames the payload and queues it for vendor characteristic 03; the result only says whether
     * it was queued.
     */
    private boolean writeBytes(byte[] msg) {
        msg = VioMessageCodec.buildFrame(msg);
        return writeCharacteristic(msg, ServiceUuids.vendorServiceUuid,
                CharacteristicUuids.vendorCharacteristicUuid03);
    }

    /**
     * Unlike requestCharacteristicRead, this does not check connected or servicesDiscovered. It
     * fails only when the service or characteristic is missing or the local value cannot be set.
     */
    private boolean writeCharacteristic(byte[] data, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);

        // If the operation failed earlier, the service might be null
        if (service == null) {
            Log.e(LOG_TAG, String.format(
                    "Service (UUID: %s) is null", serviceUuid));
            return false;
        }
        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Log.e(LOG_TAG, String.format(
                    "Characteristic (UUID: %s) is null", characteristicUuid));
            return false;
        }

        if (!characteristic.setValue(data)) {
            Log.e(LOG_TAG, String.format(
                    "Could not set local value of characteristic (UUID: %s)", characteristicUuid));
            return false;
        }

        Log.d(LOG_TAG, String.format("Sending bytes %s to characteristic (UUID: %s)",
                HexUtils.toSpacedHexString(data), characteristicUuid));

        // The write is only queued here, so a true return means it was enqueued, not that the
        // device received it.
        WriteCharacteristicCommand command =
                new WriteCharacteristicCommand(commandSender, gatt, characteristic, data);
        commandQueue.enqueue(command);
        return true;
    }

    /**
     * Logs and returns false at the first failed check, in this order: connected, services
     * discovered, service present, characteristic present.
     */
    private boolean requestCharacteristicRead(UUID serviceUuid, UUID characteristicUuid) {
        Log.d(LOG_TAG, "requestCharacteristicRead??");
        if (!connected) {
            Log.e(LOG_TAG, "Cannot request characteristic read: mBreathalyzerIsConnected is false");
            return false;
        }

        if (!servicesDiscovered) {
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

        ReadCharacteristicCommand command =
                new ReadCharacteristicCommand(commandSender, gatt, characteristic);
        commandQueue.enqueue(command);
        return true;
    }


    /**
     * Queues a read of the firmware revision characteristic and returns whether it was queued; the
     * value is reported from onCharacteristicWrite.
     */
    @Override
    public boolean isEnabled() {
        // Request the firmware version
        return requestCharacteristicRead(ServiceUuids.deviceInfoServiceUuid,
                CharacteristicUuids.firmwareRevisionUuid);
    }

    /**
     * This method and the unsupported stubs further down only log a warning and return false.
     */
    @Override
    public boolean isScanning() {
        Log.w(LOG_TAG, "Calling unsupported function: getBreathlyzerSerialNumber()");
        return false;
    }

    @Override
    public boolean isUnitSupported(BACtrackUnit unit) {
        return false;
    }

    @Override
    public boolean isCalibrating() {
        return false;
    }

    /**
     * Reports a connection with the VIO device type to the listener and does nothing else.
     */
    @Override
    public void reset() {
        callback.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_VIO);
    }

    @Override
    public void disconnect() {
    }

    /**
     * isReady, isPaired and sendEmptyRequest each send a frame with an empty payload and return
     * whether it was queued.
     */
    @Override
    public boolean isReady() {
        return writeBytes(new byte[]{});
    }

    @Override
    public boolean isPaired() {
        return writeBytes(new byte[]{});
    }

    public boolean sendEmptyRequest() {
        return writeBytes(new byte[]{});
    }
    /**
     * Reports lastBatteryByte, which is -1 until a status arrives, and always returns true.
     */
    @Override
    public boolean isSupported() {
        callback.setSensorState(lastBatteryByte);
        return true;
    }


    @Override
    public boolean isBusy() { Log.w(LOG_TAG, "Calling unsupported function: resetBACTimeout()"); return false; }
    @Override
    public boolean isClosed() { Log.w(LOG_TAG, "Calling unsupported function: getBreathalyzerTransmitPower()"); return false; }
    @Override
    public boolean setNotifications(boolean state) {Log.w(LOG_TAG, "Calling unsupported function: turnOnLedOne()"); return false;}
    @Override
    public boolean setIndications(boolean state) {Log.w(LOG_TAG, "Calling unsupported function: turnOnLedTwo()"); return false;}
    @Override
    public boolean setReadEnabled(boolean state) { Log.w(LOG_TAG, "Calling unsupported function: pulseLedOne()"); return false; }
    @Override
    public boolean setWriteEnabled(boolean state) { Log.w(LOG_TAG, "Calling unsupported function: pulseLedTwo()"); return false; }
    @Override
    public boolean setPriority(int state) { Log.w(LOG_TAG, "Calling unsupported function: setLedOneIntensity()"); return false; }
    @Override
    public boolean setMtu(int state) { Log.w(LOG_TAG, "Calling unsupported function: setLedTwoIntensity()");  return false; }
    @Override
    public boolean hasPendingWrite() { Log.w(LOG_TAG, "Calling unsupported function: getBreathalyzerCalibrationResults()"); return false; }
    @Override
    public boolean isConnected() { Log.w(LOG_TAG, "Calling unsupported function: getBreathalyzerProtectionBit()"); return false; }

    /**
     * Maps a voltage to a level from 0 to 4 and reports it. The first reading uses plain
     * thresholds. After that the level changes only when this reading and the previous one both
     * fall in the same band, so a reading near a threshold does not flip the level back and forth.
     * For example, at level 2, readings of 3.75 then 3.85 keep level 2, while two readings of 3.75
     * in a row move it to 1. When no band holds both readings, the level stays as it was.
     */
    public void updateBatteryLevel(float voltage) {
        // These tests use strict less-than, while the later branch uses less-or-equal, so a first
        // reading of exactly 3.7 gives level 1.
        if (levelIndex < 0) {
            if (voltage < LEVEL_LOW)
                levelIndex = 0;
            else if (voltage < LEVEL_MEDIUM)
                levelIndex = 1;
            else if (voltage < LEVEL_HIGH)
                levelIndex = 2;
            else if (voltage < LEVEL_FULL)
                levelIndex = 3;
            else
                levelIndex = 4;
        } else {
            // Once a level is known, only move to another one when both
            // this and the previous reading fall in its range
            if (voltage <= LEVEL_LOW && lastVoltage <= LEVEL_LOW)
                levelIndex = 0;
            else if (voltage > LEVEL_LOW && lastVoltage > LEVEL_LOW && voltage <= LEVEL_MEDIUM && lastVoltage <= LEVEL_MEDIUM)
                levelIndex = 1;
            else if (voltage > LEVEL_MEDIUM && lastVoltage > LEVEL_MEDIUM && voltage <= LEVEL_HIGH && lastVoltage <= LEVEL_HIGH)
                levelIndex = 2;
            else if (voltage > LEVEL_HIGH && lastVoltage > LEVEL_HIGH && voltage <= LEVEL_FULL && lastVoltage <= LEVEL_FULL)
                levelIndex = 3;
            else if (voltage > LEVEL_FULL && lastVoltage > LEVEL_FULL)
                levelIndex = 4;
        }

        // Stored after the decision so the next call compares against this reading.
        lastVoltage = voltage;
        callback.BACtrackBatteryLevel(levelIndex);
    }

    /**
     * Any call, whatever its status, marks services discovered, which requestCharacteristicRead
     * needs before it will queue reads.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status) {
        Log.d(LOG_TAG, "Service discovery completed successfully");
        servicesDiscovered = true;
    }

    @Override
    public UUID getServiceUuid() {
        return ServiceUuids.vendorServiceUuid;
    }

    /**
     * Returns characteristic 04, whose notifications onCharacteristicChanged parses; writeBytes
     * writes to characteristic 03.
     */
    @Override
    public UUID getWriteUuid() {
        return CharacteristicUuids.vendorCharacteristicUuid04;
    }

    /**
     * Returns the standard client characteristic configuration descriptor, which controls whether
     * notifications are sent.
     */
    @Override
    public UUID getNotifyUuid() {
        return DescriptorUuids.clientConfigDescriptorUuid;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

    /**
     * Only notifications from characteristic 04 are parsed; values from other characteristics are
     * ignored after the null check.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] valueRead = characteristic.getValue();
        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", uuid));
            return;
        }

        if (uuid.equals(CharacteristicUuids.vendorCharacteristicUuid04)) {
            // The first call adds the new bytes and may already return one message.
            byte[] dataRead = extractMessage(valueRead);

            while(dataRead.length > 0) {
                // Messages that fail isValidFrame are only logged, and the loop moves on.
                if (VioMessageCodec.isValidFrame(dataRead)) {
                    Log.d(LOG_TAG, String.format(
                            "Received valid serial message: %s", HexUtils.toSpacedHexString(dataRead)));

                    // Un-MUX it
                    byte status = VioMessageCodec.dispatchMessage(dataRead, callback);
                    // A status of 0x0F leaves battery state unchanged. Any other value is read as
                    // unsigned and scaled by about 0.012 V above 3.0 V. For example, 50 gives
                    // about 3.6 V, which is level 0 on a first reading, and 255 gives about 6.06
                    // V.
                    if (status != 0x0F) {
                        lastBatteryByte = status;
                        float vbatt = ((status & 0xff) * 0.01f * 1.1999998f) + 3.0f;
                        updateBatteryLevel(vbatt);
                    }
                } else {
                    Log.d(LOG_TAG, String.format(
                            "Garbage serial message found (data): %s", HexUtils.toSpacedHexString(dataRead)));
                }

                // Later calls pass an empty array, so every complete message already buffered is
                // drained in turn; the loop ends when extractMessage returns nothing.
                dataRead = extractMessage(new byte[]{});
            }
        }
    }

    /**
     * A firmware revision value that reaches this callback is decoded as text and passed to
     * BACtrackFirmwareVersion; any other value is only logged in hex.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        byte[] valueRead = characteristic.getValue();
        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", uuid));
            return;
        }

        if( uuid.equals(CharacteristicUuids.firmwareRevisionUuid)) {
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String fw = new String(valueRead);
            Log.d(LOG_TAG, String.format("Firmware version read: %s", fw));
            callback.BACtrackFirmwareVersion(fw);
        } else {
            Log.d(LOG_TAG, String.format("Characteristic read: %s is %s", uuid, HexUtils.toSpacedHexString(valueRead)));
        }
    }
}
