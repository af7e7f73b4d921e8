/*
 * Drives a Skyn over Bluetooth GATT: commands are small opcode byte arrays queued through the
 * CommandQueue to characteristic 0002, and packets from the device arrive on characteristic 0003.
 * For each packet, handleCharacteristic buffers the raw bytes for callback.sendPacket and decodes
 * them in handlePacket. A record-count packet sets totalRecords, then fetchRecords requests that
 * many entries, which parseRecords turns into TimingRecords, EventRecords and SensorRecord chunks.
 * Once sentCount plus recordsReceived reaches totalRecords, finishSync repairs timestamps and
 * hands the sensor chunks, calibration and firmware version to the listener. Samples are only
 * converted after calibration and the firmware revision have been received.
 */
package WellaFen.Skyn;

import WellaFen.API.BACtrackDeviceListener;
import WellaFen.API.BLEGattHandler;
import WellaFen.Commands.Command;
import WellaFen.Commands.CommandQueue;
import WellaFen.Commands.ReadCharacteristicCommand;
import WellaFen.Commands.WriteCharacteristicCommand;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.BACtrackUnit;
import WellaFen.Skyn.SkynRecords.CalibrationInfo;
import WellaFen.Skyn.SkynRecords.EventRecord;
import WellaFen.Skyn.SkynRecords.SamplePoint;
import WellaFen.Skyn.SkynRecords.SensorRecord;
import WellaFen.Skyn.SkynRecords.SkynDataDump;
import WellaFen.Skyn.SkynRecords.SkynRecord;
import WellaFen.Skyn.SkynRecords.TimingRecord;
import WellaFen.Utilities.HexUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import gatt.extended.EventCodes;
import gatt.extended.ExtendedCharacteristicUuids;
import gatt.extended.ExtendedServiceUuids;
import gatt.extended.OpcodeBytes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static gatt.extended.ClientConfigUuid.clientConfigDescriptorUuid;
import static gatt.extended.ExtendedCharacteristicUuids.batteryLevelUuid;
import static gatt.extended.ExtendedCharacteristicUuids.extendedCharacteristic0002;
import static gatt.extended.ExtendedCharacteristicUuids.extendedCharacteristic0003;
import static gatt.extended.ExtendedCharacteristicUuids.firmwareRevisionUuid;
import static gatt.extended.ExtendedCharacteristicUuids.hardwareRevisionUuid;
import static gatt.extended.ExtendedCharacteristicUuids.serialNumberUuid;
import static gatt.extended.ExtendedServiceUuids.batteryServiceUuid;
import static gatt.extended.ExtendedServiceUuids.deviceInfoServiceUuid;
import static gatt.extended.ExtendedServiceUuids.extendedService0001;

/**
 * Contains all information necessary to communicate with a BACTrack Skyn Device<br>
 */
public class SkynDevice implements BLEGattHandler {
    private static final String LOG_TAG = "WellaFen_Skyn";
    public static final String DEVICE_NAME = "Skyn";

    private final Context context;
    /** {@link BluetoothGatt} object associated with this Skyn. */
    private BluetoothGatt gatt;

    private final CommandQueue commandQueue;
    private final Command.CommandListener commandListener;
    /** Basic information reporting interface */
    protected final BACtrackDeviceListener callback;

    /**
     * Set only by a successful onConnectionStateChange; readCharacteristic refuses to queue reads
     * until then, while writeCharacteristic does not check it.
     */
    private boolean servicesDiscovered;
    /**
     * Collects raw bytes of 0003 packets so the listener receives them in sendPacket calls of at
     * most BUFFER_SIZE bytes; bufferLength is the filled prefix, and the rest is 0xFF after each
     * reset.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];
    int bufferLength;
    static final int BUFFER_SIZE = 256;

    /**
     * Filled in place by calibration packets and read by every sample conversion in parseRecords.
     */
    protected CalibrationInfo calibration = new CalibrationInfo();
    /**
     * Sync output in arrival order: TimingRecords, the stored EventRecords and flushed
     * SensorRecord chunks, until fixTimestamps replaces it with sensor chunks only.
     */
    protected ArrayList<SkynRecord> records = new ArrayList<>();
    /**
     * totalRecords comes from the record-count packet and bounds the fetch; chunkCount counts
     * every 8-byte entry parsed and pointCount every stored sample.
     */
    private long totalRecords, chunkCount, pointCount;
    /**
     * syncStarted is set by startSync and cleared by the next ping reply, reset or disconnect;
     * while replaying is true, parseRecords neither starts chunks at timing entries nor stores
     * samples.
     */
    private boolean replaying, syncStarted;
    /**
     * Start timestamp of the chunk being filled, copied into its SensorRecord on flush.
     */
    private long startTime;
    /**
     * sampleRate belongs to the open chunk; sentCount counts timing and non-sample entries,
     * recordsReceived counts stored samples, and their sum is the fetch progress checked against
     * totalRecords.
     */
    private int sampleRate, sentCount, recordsReceived;
    /**
     * Revision string from the device information service; it must be set, and contain a '.',
     * before any sample entry is parsed, since parseRecords takes the text before the first '.' as
     * the major version.
     */
    private String firmwareVersion;
    /**
     * Samples of the open chunk; null until the first startChunk, which initialize does with
     * startChunk(0, 0) so samples have a list to go into.
     */
    protected ArrayList<SamplePoint> pendingPoints;

    /**
     * Constructor for Skyn.
     */
    public SkynDevice(final Context context,
                      final CommandQueue commandQueue,
                      final Command.CommandListener commandListener,
                      final BluetoothGatt gatt,
                      final BACtrackDeviceListener callback) {
        this.context = context;
        this.commandQueue = commandQueue;
        this.callback = callback;
        this.commandListener = commandListener;
        this.gatt = gatt;
        Log.d(LOG_TAG, "WellaFen created successfully.");
        sentCount = 0;
        // Fills the new buffer with 0xFF and zeroes bufferLength, the same state every flush
        // leaves.
        resetBuffer();
    }

    private void resetBuffer() {
        bufferLength = 0;
        Arrays.fill(buffer, (byte) 0xFF);
    }

    /**
     * Keeps packets whole: if the new bytes would overflow, the held ones are sent first. For
     * example, with 250 bytes held, a 20-byte packet flushes those 250 and the buffer restarts
     * holding just the 20.
     */
    private void bufferBytes(final byte[] bytes) {
        if (bufferLength + bytes.length > BUFFER_SIZE) flushBuffer();
        // After the flush above bufferLength is 0, so this holds only for an array longer than the
        // whole buffer, which is then sent on its own without buffering.
        if (bufferLength + bytes.length > buffer.length) {
            flushBuffer();
            callback.sendPacket(bytes);
        } else {
            System.arraycopy(bytes, 0, buffer, bufferLength, bytes.length);
            bufferLength += bytes.length;
        }
    }

    /**
     * Sends only the filled prefix as a new array, so the listener never sees the 0xFF padding;
     * does nothing when empty.
     */
    private void flushBuffer() {
        if (bufferLength > 0) {
            final byte[] bufCpy = new byte[bufferLength];
            System.arraycopy(buffer, 0, bufCpy, 0, bufferLength);
            callback.sendPacket(bufCpy);
            resetBuffer();
        }
    }

    /**
     * Returns false without queuing when services are not yet discovered or the service or
     * characteristic is absent; true only means the read was enqueued, not that a value was
     * received.
     */
    private boolean readCharacteristic(final UUID service, final UUID characteristic) {
        if (!servicesDiscovered) {
            Log.e(LOG_TAG, "Cannot request characteristic read: mServicesDiscovered is false");
            return false;
        }

        final BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            Log.e(LOG_TAG, String.format("Cannot request characteristic read: service %s is null", service));
            return false;
        }

        final BluetoothGattCharacteristic characteristicToRead = gattService.getCharacteristic(characteristic);
        if (characteristicToRead == null) {
            Log.e(LOG_TAG, "Cannot request characteristic read: characteristic is null");
            return false;
        }

        final ReadCharacteristicCommand readCharacteristicCommand = new ReadCharacteristicCommand(commandListener, gatt, characteristicToRead);
        commandQueue.enqueue(readCharacteristicCommand);
        return true;
    }

    /**
     * Every device command goes through here to characteristic 0002 of the extended service.
     */
    private boolean writeToSerial(final byte[] value) {
        return writeCharacteristic(value, ExtendedServiceUuids.extendedService0001, ExtendedCharacteristicUuids.extendedCharacteristic0002);
    }

    /**
     * Returns false when the service or characteristic cannot be found or the local value cannot
     * be set, and true once the write is enqueued.
     */
    private boolean writeCharacteristic(final byte[] value, final UUID service, final UUID characteristic) {
        final BluetoothGattService gattService = gatt.getService(service);
        BluetoothGattCharacteristic characteristicToWrite = null;
        if (gattService != null) {
            characteristicToWrite = gattService.getCharacteristic(characteristic);
        }

        if (characteristicToWrite == null) {
            Log.e(LOG_TAG, String.format("Characteristic (UUID: %s) is null", characteristic));
            return false;
        }
        // The value is set on the characteristic object before queuing, and the command also
        // receives the same array.
        final boolean success = characteristicToWrite.setValue(value);
        if (!success) {
            Log.e(LOG_TAG, String.format("Could not set local value of characteristic (UUID: %s)", characteristic));
            return false;
        }

        Log.d(LOG_TAG, String.format("Sending bytes %s to characteristic (UUID: %s)", HexUtils.toSpacedHexString(value), characteristic));
        // The default write type asks for a write response rather than writing without one.
        characteristicToWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        final WriteCharacteristicCommand command = new WriteCharacteristicCommand(commandListener, gatt, characteristicToWrite, value);
        commandQueue.enqueue(command);
        return true;
    }

    @Override
    public boolean isConnected() {
        // Queues a firmware revision read; the return value only says whether it was queued, and
        // handleCharacteristic stores the revision in firmwareVersion.
        return readCharacteristic(deviceInfoServiceUuid, firmwareRevisionUuid);
    }

    @Override
    public boolean isScanning() {
        // Queues a serial number read; handleCharacteristic decodes the result and passes it to
        // BACtrackSerial.
        return readCharacteristic(deviceInfoServiceUuid, serialNumberUuid);
    }

    @Override
    public boolean isReady() {
        // This and the other overrides here that neither queue a read, return a UUID nor handle a
        // callback only log and return false on this device.
        Log.e(LOG_TAG, "getUseCount currently not used for Skyn");
        return false;
    }

    @Override
    public boolean isEnabled() {
        Log.e(LOG_TAG, "startCountdown currently not used for Skyn");
        return false;
    }

    @Override
    public boolean isPaired() {
        Log.e(LOG_TAG, "resetBACTimeout currently not used for Skyn");
        return false;
    }

    @Override
    public boolean setNotifications(boolean value) throws UnsupportedOperationException {
        Log.e(LOG_TAG, "turnOnLedOne currently not used for Skyn");
        return false;
    }

    @Override
    public boolean setIndications(boolean value) {
        Log.e(LOG_TAG, "turnOnLedTwo currently not used for Skyn");
        return false;
    }

    @Override
    public boolean setReadEnabled(boolean value) throws UnsupportedOperationException {
        Log.e(LOG_TAG, "pulseLedOne currently not used for Skyn");
        return false;
    }

    @Override
    public boolean setWriteEnabled(boolean value) {
        Log.e(LOG_TAG, "pulseLedTwo currently not used for Skyn");
        return false;
    }

    @Override
    public boolean setPriority(int value) {
        Log.e(LOG_TAG, "setLedOneIntensity currently not used for Skyn");
        return false;
    }

    @Override
    public boolean setMtu(int value) {
        Log.e(LOG_TAG, "setLedTwoIntensity currently not used for Skyn");
        return false;
    }

    @Override
    public boolean isSupported() {
        // Queues a battery level read; handleCharacteristic passes its first byte to setLevel.
        return readCharacteristic(batteryServiceUuid, batteryLevelUuid);
    }

    @Override
    public boolean isBusy() {
        Log.e(LOG_TAG, "getBreathalyzerTransmitPower currently not used for Skyn");
        return false;
    }

    @Override
    public boolean hasPendingWrite() {
        Log.e(LOG_TAG, "getBreathalyzerCalibrationResults currently not used for Skyn");
        return false;
    }

    @Override
    public boolean isClosed() {
        Log.e(LOG_TAG, "getBreathalyzerProtectionBit currently not used for Skyn");
        return false;
    }

    @Override
    public UUID getServiceUuid() {
        return extendedService0001;
    }

    @Override
    public UUID getWriteUuid() {
        // Characteristic 0003 carries the device's packets, which handleCharacteristic buffers and
        // decodes; commands are written to 0002 in writeToSerial.
        return extendedCharacteristic0003;
    }

    @Override
    public UUID getNotifyUuid() {
        return clientConfigDescriptorUuid;
    }

    @Override
    public boolean isUnitSupported(BACtrackUnit value) {
        Log.e(LOG_TAG, "writeUnitsToDevice currently not used for Skyn");
        return false;
    }

    @Override
    public boolean isCalibrating() {
        Log.e(LOG_TAG, "readUnitsFromDevice currently not used for Skyn");
        return false;
    }

    @Override
    public void reset() {
        // Clears pending sync state, queues the firmware and battery reads, which are skipped with
        // a logged error before service discovery, and reports a Skyn connection at once without
        // waiting for them.
        syncStarted = false;
        isConnected();
        isSupported();
        callback.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_SKYN);
    }

    @Override
    public void disconnect() {
        syncStarted = false;
        // Sends any bytes still buffered; records and the open chunk are left as they are.
        flushBuffer();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        // Only logs failures; read values are not dispatched from here, unlike write completions
        // and notifications below.
        if (status != BluetoothGatt.GATT_SUCCESS) Log.e(LOG_TAG, "Characteristic Write Error: " + status);
    }

    @Override
    public void onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) Log.e(LOG_TAG, "Descriptor Write Error: " + status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Write completions are dispatched by UUID like notifications; for 0002 this only logs.
        handleCharacteristic(gatt, characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        handleCharacteristic(gatt, characteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status) {
        // A successful status marks services as discovered, which enables readCharacteristic; a
        // failure only logs and leaves the flag unchanged.
        if (status != BluetoothGatt.GATT_SUCCESS) Log.e(LOG_TAG, "Characteristic Write Error: " + status);
        else {
            Log.d(LOG_TAG, "Service discovery completed successfully");
            servicesDiscovered = true;
        }
    }

    /** Dispatches the value of a characteristic of this Skyn by its UUID.
     * @param gatt The {@link BluetoothGatt} object associated with this Skyn.
     * @param characteristic The {@link BluetoothGattCharacteristic} that is being read.*/
    public void handleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final UUID uuid = characteristic.getUuid();
        final byte[] valueRead = characteristic.getValue();

        if (valueRead == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", uuid));
            return;
        }

        if (uuid.equals(extendedCharacteristic0003)) {
            // Raw bytes are buffered before decoding, so sendPacket also sees packets that
            // handlePacket rejects as too short.
            bufferBytes(valueRead);
            handlePacket(valueRead);
        } else if (uuid.equals(extendedCharacteristic0002)) {
            Log.d(LOG_TAG, "Serial TX Written");
        } else if (uuid.equals(serialNumberUuid)) {
            String serial = new String(valueRead, StandardCharsets.UTF_8);
            Log.d(LOG_TAG, String.format("Serial Hex Written: %s", serial));
            callback.BACtrackSerial(serial);
        } else if (uuid.equals(firmwareRevisionUuid)) {
            final String version = new String(valueRead);
            Log.d(LOG_TAG, String.format("Firmware version read: %s", version));
            callback.BACtrackFirmwareVersion(version);
            // Kept because parseRecords derives the conversion version from this string.
            firmwareVersion = version;
        } else if (uuid.equals(hardwareRevisionUuid)) {
            Log.d(LOG_TAG, "Hardware Version Read");
        } else if (uuid.equals(batteryLevelUuid)) {
            // Battery level is the first byte; an empty value is logged and ignored.
            if (!hasLength(valueRead, 1)) return;
            Log.d(LOG_TAG, "Battery charge read " + valueRead[0] + " +%%");
            callback.setLevel(valueRead[0]);
        }
    }

    /** Interprets a packet from the device according to its first byte and reports the result to {@link #callback}.
     * @param data An array of information bytes from the characteristic. */
    public void handlePacket(final byte[] data) {
        // Byte 0 is the opcode; each branch checks its own minimum length and ignores shorter
        // packets after logging.
        if (!hasLength(data, 1)) return;
        byte op = data[0];

        if (op == EventCodes.pingReplyPacket) {
            if (!hasLength(data, 5)) return;
            final byte state = data[1];
            final byte pwmLow = data[2];
            final byte pwmHigh = data[3];
            final byte clockRate = data[4];
            // The first ping reply after startSync calls notifyClosed and clears syncStarted;
            // other replies change nothing.
            if (syncStarted) {
                callback.notifyClosed();
                syncStarted = false;
            }
        } else if (op == EventCodes.batteryVoltagePacket) {
            if (!hasLength(data, 3)) return;
            // Bytes 1-2 are little-endian millivolts, mapped linearly so 3.0 V gives 0 and 4.2 V
            // gives 100: bytes 0x10 0x0E are 3600 mV, so (3.6 - 3.0) / 1.2 / 0.01 = 50.
            final float voltage = ((data[1] & 0xFF) + (data[2] & 0xFF) * 256) / 1000f;
            final float percent = (voltage - 3.0f) / 1.1999998f;
            final byte battery = (byte)(percent / 0.01f);
            callback.setSensorState(battery);
        } else if (op == EventCodes.calibrationPacket) {
            if (!hasLength(data, 14)) return;
            final int slot = (data[1] & 0xFF);
            // Fields are little-endian: bytes 2-3 a value stored as calibration.version, 4-5 the
            // sensor counts, 6-9 the concentration, 10-13 a timestamp; version and timestamp are
            // overwritten by each packet, so the last one wins.
            final int rawVoltage = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8);
            final int counts = (data[4] & 0xFF) + ((data[5] & 0xFF) << 8);
            final int bits = (data[6] & 0xFF) + ((data[7] & 0xFF) << 8) + ((data[8] & 0xFF) << 16) + ((data[9] & 0xFF) << 24);
            // The four bytes are the IEEE 754 bit pattern of a float, not an integer
            // concentration.
            final float concentration = Float.intBitsToFloat(bits);
            final long timestamp = (data[10] & 0xFF) + ((data[11] & 0xFF) << 8) + ((data[12] & 0xFF) << 16) + ((data[13] & 0xFF) << 24);
            // Both packets fill the one calibration: slot 1 sets the high point, any other slot the
            // low point. parseRecords skips samples while highPoint equals lowPoint.
            if (slot == 1) {
                calibration.highPoint = counts;
                calibration.concentrationHigh = concentration;
            } else {
                calibration.lowPoint = counts;
                calibration.concentrationLow = concentration;
            }
            calibration.version = rawVoltage;
            calibration.timestamp = timestamp;
        } else if (op == EventCodes.streamedRecordsPacket) {
            // Streamed entries are parsed like fetched ones, then a stop-stream command is queued.
            parseRecords(data);
            sendStopStream();
        } else if (op == EventCodes.recordCountPacket) {
            if (!hasLength(data, 5)) return;
            // 32-bit little-endian count, kept for requestRecords and the completion check below
            // and reported through setDelay.
            final long totalRecords = ((data[1] & 0xFF)) + ((data[2] & 0xFF) << 8) + ((data[3] & 0xFF) << 16) + ((data[4] & 0xFF) << 24);
            this.totalRecords = totalRecords;
            callback.setDelay(totalRecords);
        } else if (op == EventCodes.recordsPacket) {
            parseRecords(data);
            // Progress counts timing and other non-sample entries plus stored samples. E.g.
            // totalRecords 6 and one packet with a timing entry, four samples and an event gives 2
            // + 4 = 6, so finishSync runs.
            final int current = sentCount + recordsReceived;
            callback.setTimeout(current);
            if (current >= totalRecords) {
                finishSync();
            }
        } else if (op == EventCodes.incrementCapPacket) {
            if (!hasLength(data, 3)) return;
            final int increment = (data[1] & 0xFF);
            final int cap = (data[2] & 0xFF);
        }
    }

    /**
     * Logs and returns false when data is shorter than length, so callers can return early.
     */
    private boolean hasLength(final byte[] data, final int length) {
        if (data.length >= length) return true;
        Log.e(LOG_TAG, String.format("Packet too short: expected %d bytes, got %d", length, data.length));
        return false;
    }

    /**
     * Returns the index of the first EventRecord with this code at or after start, or list.size()
     * when there is none, so callers must bound-check the result.
     */
    int findIndex(ArrayList<SkynRecord> list, int start, int code) {
        int i = start;
        for (; i < list.size(); i++) {
            final SkynRecord r = list.get(i);
            if (!(r instanceof EventRecord)) continue;
            if (((EventRecord) r).eventCode == code) return i;
        }
        return i;
    }

    /**
     * For each event-11 to event-12 span, shifts the sensor records inside it by the gap between
     * the event 12 and the TimingRecord right after it. For example, a stop at 57 followed by
     * timing 1572286369 gives a delta of 1572286312. A missing event 12, or a non-timing record
     * after it, throws. The exception is logged and the shifting stops there, but the filtering
     * below still runs.
     */
    public void fixTimestamps() {
        int i = 0;
        // i walks the list span by span; after a span it resumes past that span's timing record.
        while (i < records.size()) {
            final int start = findIndex(records, i, EventRecord.POWER_RESTORED);
            i = start;
            // Without a further event 11, i equals size here and nothing more is shifted.
            if (i < records.size()) {
                int end = start;
                try {
                    end = findIndex(records, start, EventRecord.TIME_SYNCHRONIZED);
                    final EventRecord stop = (EventRecord) records.get(end);
                    // The record after the event 12 must be a TimingRecord; end then points at it,
                    // so the loop below covers everything strictly between the event 11 and that
                    // timing record, skipping the event 12 as not a sensor record.
                    final TimingRecord ae = (TimingRecord) records.get(++end);
                    // Shift all sensor data records up to the stop event by the gap to the following timing record:
                    final long delta = ae.timestamp - stop.timestamp;
                    for (int j = start + 1; j < end; j++) {
                        final SkynRecord r = records.get(j);
                        if (!(r instanceof SensorRecord)) {
                            continue;
                        }
                        SensorRecord s = (SensorRecord) r;
                        s.timestamp += delta;
                    }
                    // Resumes at the timing record, and i++ below moves past it, so the next
                    // search starts after this span.
                    i = end;
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Failed to fix timestamps at index=" + end + ": " + e.getLocalizedMessage() + "\nRecords:\n" + records);
                    break;
                }
            }
            i++;
        }
        // Non-sensor records are dropped here too, so afterwards records holds SensorRecords only;
        // chunks still below the cutoff, such as ones before any event 11, are discarded.
        final ArrayList<SkynRecord> sensorRecords = new ArrayList<>();
        for (final SkynRecord record : records) {
            if (!(record instanceof SensorRecord)) continue;
            final SensorRecord sensor = (SensorRecord) record;
            if (sensor.timestamp >= 946713600L /*January 1, 2000*/) {
                sensorRecords.add(sensor);
            } else {
                Log.d(LOG_TAG, "Kicked out unrecoverable sensor chunk: " + sensor);
            }
        }
        records = sensorRecords;
    }

    public void finishSync() {
        // Order matters: buffered bytes go out first, the open chunk is closed so its samples are
        // included, and timestamps are fixed before the listener gets the dump and the list is
        // replaced.
        flushBuffer();
        flushChunk();
        fixTimestamps();
        callback.setEnabled(true);
        callback.setDataListener(new SkynDataDump(new CalibrationInfo(calibration), firmwareVersion, records));
        clearRecords();
    }

    public void clearRecords() {
        // Assigns a new list rather than clearing, so the list just handed to SkynDataDump is not
        // emptied by this.
        records = new ArrayList<>();
    }

    public void startChunk(final long timestamp, final int rate) {
        // Closes the current chunk first so its samples keep the old start time and rate, then
        // opens an empty one.
        flushChunk();
        startTime = timestamp;
        sampleRate = rate;
        pendingPoints = new ArrayList<>();
    }

    /**
     * A null or empty chunk adds nothing. After a flush pendingPoints is a new empty list, so a
     * sensor entry that arrives before the next startChunk is still kept.
     */
    public void flushChunk() {
        if (pendingPoints != null && !pendingPoints.isEmpty()) {
            // The SensorRecord takes the start time and rate set by the last startChunk.
            records.add(new SensorRecord(pendingPoints, sampleRate, startTime));
            pendingPoints = new ArrayList<>();
        }
    }

    /**
     * Decodes 8-byte entries after the opcode byte; byte 0 of an entry is its type, byte 1 is not
     * read, and the rest are little-endian fields.
     */
    public void parseRecords(final byte[] data) {
        // A trailing partial entry is ignored: a 20-byte packet holds entries at 1 and 9, since 17
        // + 7 is not below 20.
        for (int i = 1; i + 7 < data.length; i += 8) {
            final byte type = data[i];
            chunkCount++;
            if (type == 0) {
                final long timestamp = (data[i + 2] & 0xFF) + ((data[i + 3] & 0xFF) << 8) + ((data[i + 4] & 0xFF) << 16) + ((data[i + 5] & 0xFF) << 24);
                final int rate = (data[i + 6] & 0xFF) + ((data[i + 7] & 0xFF) << 8);
                records.add(new TimingRecord(timestamp, rate));
                // A timing entry opens a new chunk at its timestamp and rate, which closes the
                // previous one.
                if (!replaying) startChunk(timestamp, rate);
                callback.scheduleAt(timestamp, rate);
                sentCount++;
            } else if (type == 1) {
                // tac, temperature and mq3 counts are 16-bit fields at bytes 2-3, 4-5 and 6-7; tac
                // stays mutable because its sign may change below.
                int tac = (data[i + 2] & 0xFF) + ((data[i + 3] & 0xFF) << 8);
                final int temp = (data[i + 4] & 0xFF) + ((data[i + 5] & 0xFF) << 8);
                final int mq3 = (data[i + 6] & 0xFF) + ((data[i + 7] & 0xFF) << 8);
                // The major version is the text before the first '.', e.g. "4.10" gives 4; it
                // picks the sign rule and the alcohol and temperature formulas.
                final int version = Integer.parseInt(firmwareVersion.substring(0, firmwareVersion.indexOf('.')));
                // From version 4, tac is a signed 16-bit value: 0xFFFE becomes 65534 - 65536 = -2,
                // which convertWithCalibration may map below zero and clamp to 0.
                if (version >= 4 && (tac & 0x8000) > 0) tac -= 0x10000;
                if (calibration.highPoint == calibration.lowPoint) {
                    Log.d(LOG_TAG, "WARNING: Highpoint and low point are equal; both are: " + calibration.highPoint);
                    // This returns from parseRecords, so every later entry in the packet is
                    // dropped, not just this sample.
                    return;
                }
                final SamplePoint pt = new SamplePoint(SkynConversions.convertWithCalibration(tac, calibration), SkynConversions.convertAlcohol(mq3, version), SkynConversions.convertTemperature(temp, version));
                if (!replaying) {
                    recordsReceived++;
                    pointCount++;
                    pendingPoints.add(pt);
                }
                // The converted point is reported even while replaying, when it is not stored.
                callback.setSkynStatus(pt);
            } else {
                if (type == 2) {
                    final byte eventType = data[i + 6];
                    final byte value = data[i + 7];
                    // Event timestamp is bytes 2-5, type byte 6 and value byte 7.
                    final int timestamp = (data[i + 2] & 0xFF) + ((data[i + 3] & 0xFF) << 8) + ((data[i + 4] & 0xFF) << 16) + ((data[i + 5] & 0xFF) << 24);
                    final EventRecord record = new EventRecord(eventType, value, timestamp);
                    // Only events 11 and 12 are stored, and each closes the current chunk so
                    // fixTimestamps sees the chunks it spans. The samples after it start a chunk
                    // at the event's own timestamp, which fixTimestamps shifts.
                    if (eventType == EventRecord.POWER_RESTORED || eventType == EventRecord.TIME_SYNCHRONIZED) {
                        startChunk(timestamp, sampleRate);
                        records.add(record);
                    }

                    // Every event except 12 and types 6 to 10 is reported, including ones not
                    // stored in records.
                    if (eventType != EventRecord.TIME_SYNCHRONIZED && !(eventType >= 6 && eventType <= 10)) {
                        callback.setSkynSettings(record);
                    }
                }
                // Counted for any type other than 0 and 1, including unknown types that are
                // otherwise ignored, so they still add to progress.
                sentCount++;
            }
        }
    }

    public void startSync() {
        syncStarted = true;
        // The reply to this ping triggers notifyClosed once in handlePacket.
        sendPing();
    }

    public void initialize() {
        // Opens an initial chunk so pendingPoints is not null, then enqueues the setup commands in
        // this order: ping, current time, start, stop stream, reset, mode 0, mode 1 and flag
        // cleared.
        startChunk(0, 0);
        sendPing();
        sendTime();
        sendStart();
        sendStopStream();
        sendReset();
        setMode(0);
        setMode(1);
        setFlag(false);
    }

    public void sendPing() {
        final byte[] args = new byte[1];
        args[0] = OpcodeBytes.pingCommand;
        writeToSerial(args);
    }

    public void sendTime() {
        // Unix time in seconds, sent little-endian in 4 bytes after the opcode; the byte casts
        // drop any bits above 32.
        final long time = System.currentTimeMillis() / 1000L;
        final byte[] args = new byte[5];
        args[0] = OpcodeBytes.setTimeCommand;
        args[1] = (byte)time;
        args[2] = (byte)(time >> 8);
        args[3] = (byte)(time >> 16);
        args[4] = (byte)(time >> 24);
        writeToSerial(args);
    }

    public void sendReset() {
        final byte[] args = new byte[1];
        args[0] = OpcodeBytes.resetCommand;
        writeToSerial(args);
    }

    public void sendStopStream() {
        final byte[] args = new byte[1];
        args[0] = OpcodeBytes.stopStreamCommand;
        writeToSerial(args);
    }

    public void setMode(int mode) {
        final byte[] args = new byte[2];
        args[0] = OpcodeBytes.setModeCommand;
        args[1] = (byte)mode;
        writeToSerial(args);
    }

    public void setFlag(boolean flag) {
        final byte[] args = new byte[2];
        args[0] = OpcodeBytes.setFlagCommand;
        args[1] = (byte)(flag ? 1 : 0);
        writeToSerial(args);
    }

    public void requestRecords() {
        // Asks for the entries not yet received, little-endian in 4 bytes; after fetchRecords
        // zeroes recordsReceived this is all of totalRecords, e.g. 500 gives F4 01 00 00.
        final long record = totalRecords - recordsReceived;
        final byte[] args = new byte[5];
        args[0] = OpcodeBytes.requestRecordsCommand;
        args[1] = (byte)(record);
        args[2] = (byte)(record >> 8);
        args[3] = (byte)(record >> 16);
        args[4] = (byte)(record >> 24);
        writeToSerial(args);
    }

    public void fetchRecords() {
        recordsReceived = 0;
        sentCount = 0;
        chunkCount = 0;
        pointCount = 0;
        records.clear();
        // Without a prior record-count packet totalRecords is 0, and the listener gets
        // setSkynStatus(null) instead of a request.
        if (totalRecords == 0) {
            Log.e(LOG_TAG, "Skyn fetchRecords: No records to fetch. Did you call startSync first?");
            callback.setSkynStatus(null);
            return;
        }
        requestRecords();
    }

    public void sendStop() {
        final byte[] args = new byte[1];
        args[0] = OpcodeBytes.stopCommand;
        // Stop, start and stop-stream are enqueued in that order.
        writeToSerial(args);
        sendStart();
        sendStopStream();
    }

    public void sendStart() {
        final byte[] args = new byte[1];
        args[0] = OpcodeBytes.startCommand;
        writeToSerial(args);
    }

}
