package WellaFen.BLEScanner;

import WellaFen.API.WellaFen.BACtrackDevice;
import WellaFen.API.WellaFen.BACtrackLogger;
import WellaFen.C6.BreathalyzerC6C8Controller;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.Services;
import WellaFen.Mobile.MobileBreathalyzer;
import WellaFen.Skyn.SkynDevice;
import WellaFen.VIO.VioBreathalyzer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Manages filtered BLE scanning for BACtrack devices.
 * Deduplicates discovered devices by address, resolves service UUIDs
 * from advertisement packets, and classifies each discovery into the
 * appropriate BACTrackDeviceType.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DeviceScanner {

    /** Callback interface for scan discovery events. */
    public interface ScanListener {
        /** Fired when a new unique device is discovered. */
        void foundDevice(BACtrackDevice device);

        /** Fired when the scan timeout elapses. */
        void scanTimedOut();

        /** Fired when the platform reports a scan failure. */
        void scanFailed(int errorCode);
    }

    /** Callback interface for Bluetooth reset requests. */
    public interface ResetListener {
        /** Fired when the scanner requests a full Bluetooth reset. */
        void ScannerRequestsBluetoothReset();
    }

    /** Thrown when startScan() is called while a scan is already running. */
    public static class ScanInProgressException extends Exception {}

    /** Thrown when the platform BLE scanner is unavailable or off. */
    public static class BluetoothUnavailableException extends Exception {}

    final ScanListener listener;
    final private Object lock = new Object();
    /**
     * Guarded by lock, and read through isScanning.
     */
    Boolean scanning = false;
    BluetoothAdapter bluetoothAdapter;
    private final ResetListener resetListener;
    /**
     * Keyed by MAC address, so repeated advertisements from one device collapse to one entry. The
     * map is cleared at each startScan.
     */
    private final Map<String, BACtrackDevice> devicesByAddress = new HashMap<>();

    /**
     * The default logger and the direct Log calls use this tag even after setLogger replaces the
     * logger.
     */
    protected String logTag = "WellaFen";
    private BACtrackLogger logger = new BACtrackLogger() {
        @Override
        public void logInfo(String message) {
            Log.i(logTag, message);
        }

        @Override
        public void logWarning(String message) {
            Log.w(logTag, message);
        }

        @Override
        public void logError(String message) {
            Log.e(logTag, message);
        }
    };


    /**
     * Bound to the main looper, so the timeout task always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The arguments of the last startScan are stored here so retryScan can repeat it.
     */
    private List<ScanFilter> filters;
    private ScanSettings settings;
    private long timeoutMs;

    /** Posted on the handler when a scan timeout is set; stops the scan and reports the timeout. */
    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // If the LE scanner is gone, stopScan throws after clearing the flag, and the listener
            // still hears of the timeout.
            try {
                stopScan();
            } catch (BluetoothUnavailableException e) {
                e.printStackTrace();
            }
            listener.scanTimedOut();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // The platform can still deliver queued results after stopScan, so these are dropped
            // rather than registered.
            if (isScanning()) {
                synchronized (lock) {
                    switch (callbackType) {
                        // Only match-found results register devices. A lost match does not remove
                        // one from the list.
                        case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                            break;
                        default:
                            logger.logInfo("scan result: " + result.getDevice().getName() + " " + result.getDevice().getAddress());
                            ScanRecord scanRecord = result.getScanRecord();
                            // A result without a scan record is skipped, and its device is not
                            // added.
                            if (scanRecord != null) {
                                byte[] scanBytes = scanRecord.getBytes();
                                ArrayList<UUID> uuids = parseServiceUuids(scanBytes);
                                onDeviceObserved(result.getDevice(), result.getRssi(), uuids);
                            }
                            break;
                    }
                }
            } else {
                logger.logInfo("Scan result came in after stopScan. Ignored.");
            }

            super.onScanResult(callbackType, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            synchronized (lock) {
                // Clearing the flag lets a later startScan or retryScan go ahead without a
                // ScanInProgressException, and the failed scan's timeout cannot stop that scan.
                scanning = false;
                handler.removeCallbacks(scanTimeoutTask);
                switch (errorCode) {
                    case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                        logger.logError("Scan already started.");
                        break;
                    case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        break;
                    case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                        logger.logError("Scan feature unsupported error.");
                        break;
                    case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                        logger.logError("Scan internal error.");
                        break;
                }
            }
            super.onScanFailed(errorCode);
            listener.scanFailed(errorCode);
        }
    };

    public DeviceScanner(BluetoothAdapter bluetoothAdapter, ScanListener listener, ResetListener resetListener) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.listener = listener;
        this.resetListener = resetListener;
    }

    /**
     * Registers a discovered device, deduplicating by address.
     * Notifies {@link ScanListener#foundDevice} on first sighting only.
     *
     * @param device the discovered device to add
     */
    private void addDevice(BACtrackDevice device) {
        // put replaces the earlier entry, so the latest RSSI is kept. The listener hears of each
        // address only once per scan.
        BACtrackDevice existing = devicesByAddress.put(device.device.getAddress(), device);
        if (existing == null) {
            // Java monitors are reentrant, so this does not block when reached from onScanResult,
            // which already holds lock.
            synchronized (lock) {
                listener.foundDevice(device);
            }
        }
    }

    /**
     * Replaces the logger used for scanner diagnostics.
     */
    public void setLogger(BACtrackLogger logger) {
        this.logger = logger;
    }

    /**
     * Returns whether a scan is currently active.
     */
    public boolean isScanning() {
        synchronized (lock) {
            return scanning;
        }
    }

    /**
     * Starts a new BLE scan with the given filters and settings.
     * Throws if a scan is already in progress or Bluetooth is unavailable.
     */
    public void startScan(List<ScanFilter> filters, ScanSettings settings, long timeoutMs) throws ScanInProgressException, BluetoothUnavailableException {
        logger.logInfo("startScan with filters " + filters + " timeout=" + timeoutMs);
        synchronized (lock) {
            if (scanning) {
                throw new ScanInProgressException();
            }
            // The flag is set and the map cleared under one lock, so a second concurrent start
            // throws ScanInProgressException.
            scanning = true;
            devicesByAddress.clear();
            this.filters = filters;
            this.settings = settings;
            this.timeoutMs = timeoutMs;
        }

        // A timeout of 0 or less posts nothing, and the scan runs until stopScan.
        if (timeoutMs > 0) {
            handler.postDelayed(scanTimeoutTask, timeoutMs);
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(filters, settings, scanCallback);
        } else {
            // Nothing was started, so the flag and the timeout are undone.
            synchronized (lock) {
                scanning = false;
                handler.removeCallbacks(scanTimeoutTask);
            }
            throw new BluetoothUnavailableException();
        }

    }

    /**
     * Retries the previous scan with the same filters/settings/timeout.
     */
    public void retryScan() throws ScanInProgressException, BluetoothUnavailableException {
        logger.logInfo("Retrying scan with filters: " + filters);
        // Before any startScan, the stored timeout is 0, so no timeout task is posted.
        startScan(filters, settings, timeoutMs);
    }


    /**
     * Stops any active scan. Safe to call if not scanning.
     */
    public void stopScan() throws BluetoothUnavailableException {
        synchronized (lock) {
            // This returns early when idle, so a manual stop after the timeout has fired does
            // nothing.
            if (!scanning) {
                return;
            }
            scanning = false;
            // A manual stop removes the pending timeout, so scanTimedOut is not reported
            // afterwards.
            handler.removeCallbacks(scanTimeoutTask);
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);

        } else {
            throw new BluetoothUnavailableException();
        }
    }

    /**
     * Processes a scan result and classifies the device based on service UUIDs
     * and advertised name. Unrecognized devices are only logged.
     */
    void onDeviceObserved(BluetoothDevice device, int rssi, ArrayList<UUID> uuids) {
        logger.logInfo("deviceObservedInScan: " + device);

        // The first matching branch wins. The name-only checks run only when no known service UUID
        // is advertised. MOBILE by UUID also requires the exact name.
        if (uuids.contains(Services.MOBILE_GENERAL) && uuids.contains(Services.MOBILE_SERIAL)
                && device.getName() != null && device.getName().equals(MobileBreathalyzer.DEVICE_NAME)) {
            BACtrackDevice newDevice = new BACtrackDevice(device, rssi, uuids, BACTrackDeviceType.BACTrackDeviceType_MOBILE);
            addDevice(newDevice);
        } else if (uuids.contains(Services.MOBILEV2_BREATH)) {
            BACtrackDevice newDevice = new BACtrackDevice(device, rssi, uuids, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
            addDevice(newDevice);
        } else if (uuids.contains(Services.VIO_SERIAL)) {
            BACtrackDevice newDevice = new BACtrackDevice(device, rssi, uuids, BACTrackDeviceType.BACTrackDeviceType_VIO);
            addDevice(newDevice);
        } else if (uuids.contains(Services.C6_GENERAL)) {
            BACtrackDevice newDevice = new BACtrackDevice(device, rssi, uuids, BACTrackDeviceType.BACTrackDeviceType_C6);
            addDevice(newDevice);
        } else if (uuids.contains(Services.SKYN_SYNC_SERIAL) || uuids.contains(Services.SKYN_SERIAL)) {
            BACtrackDevice newDevice = new BACtrackDevice(device, rssi, uuids, BACTrackDeviceType.BACTrackDeviceType_SKYN);
            addDevice(newDevice);
        } else {
            String name = device.getName();

            // A device with no name and no known UUID is dropped without logging.
            if (name != null) {

                if (name.equals(MobileBreathalyzer.DEVICE_NAME)) {
                    BACtrackDevice newDevice = new BACtrackDevice(device, rssi, uuids, BACTrackDeviceType.BACTrackDeviceType_MOBILE);
                    addDevice(newDevice);
                } else if (name.startsWith(VioBreathalyzer.NAME)) {
                    BACtrackDevice newDevice = new BACtrackDevice(device, rssi, uuids, BACTrackDeviceType.BACTrackDeviceType_VIO);
                    addDevice(newDevice);
                } else if (name.startsWith(BreathalyzerC6C8Controller.FAMILY_NAME)) {
                    BACtrackDevice newDevice = new BACtrackDevice(device, rssi, uuids, BACTrackDeviceType.BACTrackDeviceType_C6);
                    addDevice(newDevice);
                } else if (name.startsWith(SkynDevice.DEVICE_NAME)) {
                    BACtrackDevice newDevice = new BACtrackDevice(device, rssi, uuids, BACTrackDeviceType.BACTrackDeviceType_SKYN);
                    addDevice(newDevice);
                } else {
                    Log.d(logTag, String.format("Non-breathalyzer BLE device found: '%s' (%s)", device.getName(), device.getAddress()));
                }
            }
        }
    }

    /**
     * Returns the device with the highest RSSI from the discovered list.
     */
    public BACtrackDevice getStrongestDevice() {
        if (devicesByAddress.size() == 0) {
            return null;
        }
        BACtrackDevice deviceWithHighestRSSI = null;
        // Starting from null lets the first device win whatever its RSSI. RSSI values are
        // negative, so -40 beats -70.
        Integer highestRSSI = null;
        for (BACtrackDevice device : devicesByAddress.values()) {
            if (highestRSSI == null || device.rssi > highestRSSI) {
                highestRSSI = device.rssi;
                deviceWithHighestRSSI = device;
            }
        }
        if (deviceWithHighestRSSI == null) {
            Log.e(logTag, "deviceWithHighestRSSI is null");
            return null;
        }

        return deviceWithHighestRSSI;
    }

    /**
     * Returns the currently discovered devices.
     */
    public ArrayList<BACtrackDevice> getDevices() {
        // Returns a copy, so callers cannot change the internal map.
        return new ArrayList<>(devicesByAddress.values());
    }


    /**
     * Parses service UUIDs from a raw BLE advertisement packet.
     */
    ArrayList<UUID> parseServiceUuids(byte[] scanBytes) {
        ArrayList<UUID> uuids = new ArrayList<>();
        final byte[] scanRecord = Arrays.copyOf(scanBytes, scanBytes.length);
        int offset = 0;
        // At least a length byte and a type byte must remain before the end.
        while (offset < (scanRecord.length - 2)) {
            // The length byte counts the type byte plus the data. For example, len=5 with type
            // 0x03 holds 4 data bytes, which is two 16-bit UUIDs.
            int len = scanRecord[offset++] & 0xFF;
            // A zero length marks trailing padding, so parsing stops there.
            if (len == 0) {
                break;
            }
            int type = scanRecord[offset++] & 0xFF;
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still includes the type byte, so len > 1 means at least two data bytes
                    // remain. With len=5 this reads twice and stops at len=1.
                    while (len > 1) {
                        try {
                            // 16-bit UUIDs are little-endian. For example, bytes 0x0D 0x18 give
                            // 0x180D, which expands into the Bluetooth base UUID as
                            // 0000180d-0000-1000-8000-00805f9b34fb.
                            int uuid16 = scanRecord[offset++] & 0xFF;
                            uuid16 |= (scanRecord[offset++] & 0xFF) << 8;
                            len -= 2;
                            uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                        } catch (IndexOutOfBoundsException e) {
                            logger.logError("parseAdvertisementPacket: " + e.toString());
                            break;
                        }
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    while (len >= 16) {
                        // The 16 bytes are little-endian, so the first getLong is the least
                        // significant half. offset++ plus the later += 15 moves exactly 16 bytes
                        // per UUID, even when the read fails.
                        try {
                            // wrap the advertisement record at our current offset
                            ByteBuffer buffer = ByteBuffer.wrap(scanRecord, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);

                            // get the least significant bits
                            long leastSignificantBit = buffer.getLong();

                            // get the most significant bits
                            long mostSignificantBit = buffer.getLong();

                            // add the uuid to the collection
                            uuids.add(new UUID(mostSignificantBit, leastSignificantBit));

                        } catch (IndexOutOfBoundsException e) {
                            // log the error
                            logger.logError("parseAdvertisementPacket: " + e.toString());
                        } finally {
                            // move the offset to read the next uuid
                            offset += 15;
                            // This is in finally so len always shrinks and the loop cannot spin on
                            // a failed read.
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // The type byte has already been consumed, so len - 1 data bytes are skipped
                    // to reach the next structure.
                    offset += (len - 1);
                    break;
            }
        }

        return uuids;
    }
}
