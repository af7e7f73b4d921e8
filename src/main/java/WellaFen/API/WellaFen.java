/*
 * Connects an app to a breathalyzer over Bluetooth LE and routes the events both ways. Scans run
 * through DeviceScanner: its listener reports each found device, or at the end of a timed scan
 * connects to the strongest one. Connecting and the later GATT operations that this class and the
 * handlers enqueue share one CommandQueue, whose GATT events land in gattCallback. After service
 * discovery, gattCallback builds the handler for the scanned type, turns on its notifications and
 * forwards GATT events to it, while deviceListener carries the handler's events to the app. The
 * fields device, gatt and handler describe the single current connection.
 */
package WellaFen.API;

import WellaFen.BLEScanner.DeviceScanner;
import WellaFen.C6.BreathalyzerC6C8Controller;
import WellaFen.Commands.Command;
import WellaFen.Commands.CommandQueue;
import WellaFen.Commands.ConnectCommand;
import WellaFen.Commands.DiscoverServicesCommand;
import WellaFen.Commands.WriteDescriptorCommand;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.BACtrackUnit;
import WellaFen.Mobile.MobileBreathalyzer;
import WellaFen.MobileV2.BreathalyzerMobileV2;
import WellaFen.Skyn.SkynDevice;
import WellaFen.Skyn.SkynRecords;
import WellaFen.VIO.VioBreathalyzer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The class an app creates: it scans for breathalyzers, connects to one, makes the handler for
 * its type and passes the handler's events on to the app's WellaFenCallbacks (and, for Skyn, to
 * the app's BACtrackCommandSink).
 */
public class WellaFen {

    /**
     * Tag for the Log calls only; the app hears nothing through it.
     */
    private static final String LOG_TAG = "WellaFen";

    /**
     * How long connectToNearestBreathalyzer scans before it connects to the strongest device.
     */
    private static final long NEAREST_SCAN_MS = 5000;

    /**
     * A breathalyzer found by a scan: its Bluetooth device, signal strength, advertised service
     * UUIDs and the type it was classified as.
     */
    public static class BACtrackDevice {
        public final BluetoothDevice device;
        public final int rssi;
        /**
         * Stored as passed, so the list is shared with whoever built it.
         */
        public final ArrayList<UUID> uuids;
        public final BACTrackDeviceType type;

        public BACtrackDevice(BluetoothDevice device, int rssi, ArrayList<UUID> uuids, BACTrackDeviceType type) {
            this.device = device;
            this.rssi = rssi;
            this.uuids = uuids;
            this.type = type;
        }
    }

    /**
     * Receives the diagnostics of the scanner.
     */
    public interface BACtrackLogger {
        void logInfo(String message);

        void logWarning(String message);

        void logError(String message);
    }

    private final Context context;
    private final WellaFenCallbacks callbacks;
    private final BACtrackCommandSink sink;
    private final BluetoothAdapter adapter;
    private final CommandQueue commandQueue;
    private final DeviceScanner scanner;

    /**
     * Set by connectToDevice and read by createHandler once services are discovered; a disconnect
     * leaves it set.
     */
    private BACtrackDevice device;
    /**
     * Set when the link reports connected and cleared when it reports disconnected; disconnect()
     * uses it to drop the link.
     */
    private BluetoothGatt gatt;
    /**
     * Null before services are discovered for a known type and again after a disconnect; every
     * GATT event forwarded below checks it first.
     */
    private BLEGattHandler handler;

    public WellaFen(Context context, WellaFenCallbacks callbacks) {
        this(context, callbacks, null);
    }

    /**
     * @param sink receives the Skyn events; only a Skyn needs one
     */
    public WellaFen(Context context, WellaFenCallbacks callbacks, BACtrackCommandSink sink) {
        this.context = context;
        this.callbacks = callbacks;
        this.sink = sink;
        // The same adapter serves the scanner and every connect command.
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Field initializers run before a constructor's body, so gattCallback, scanListener and
        // commandListener are already built when they are passed here.
        this.commandQueue = new CommandQueue(gattCallback);
        this.scanner = new DeviceScanner(adapter, scanListener, null);
    }

    /**
     * Scans until stopScan; each breathalyzer found goes to BACtrackFoundBreathalyzer.
     */
    public void startScan() {
        // A timeout of 0 is how this class asks for a scan without an end.
        scan(0);
    }

    public void stopScan() {
        try {
            // An unavailable adapter on stop is only logged; unlike a failed start, the app gets
            // no callback.
            scanner.stopScan();
        } catch (DeviceScanner.BluetoothUnavailableException e) {
            Log.e(LOG_TAG, "Bluetooth is unavailable");
        }
    }

    /**
     * Scans for a while, then connects to the breathalyzer with the strongest signal. None found,
     * or the scan failed: BACtrackConnectionTimeout.
     */
    public void connectToNearestBreathalyzer() {
        scan(NEAREST_SCAN_MS);
    }

    public void connectToDevice(BACtrackDevice device) {
        // The device is stored before the connect is queued because createHandler reads its type
        // once services are found.
        stopScan();
        this.device = device;
        // The connect goes through the queue shared with the handlers, so it waits behind any
        // command still queued; a link going down empties that queue.
        commandQueue.enqueue(new ConnectCommand(context, commandListener, adapter, device.device));
    }

    /**
     * Lets the handler finish its work, then drops the link. BACtrackDisconnected follows.
     */
    public void disconnect() {
        // Each step is guarded on its own: handler is null before discovery, gatt before the link
        // reports connected, and both after a disconnect.
        if (handler != null) {
            handler.disconnect();
        }
        if (gatt != null) {
            // This only asks for the disconnect; the cleanup runs in gattCallback when
            // STATE_DISCONNECTED arrives.
            gatt.disconnect();
        }
    }

    /**
     * The handler of the connected breathalyzer, or null when none is connected.
     */
    public BLEGattHandler getBreathalyzer() {
        return handler;
    }

    private void scan(long timeoutMs) {
        try {
            // No filters, so every advertiser reaches DeviceScanner, which hands back typed
            // BACtrackDevice objects.
            scanner.startScan(null, new ScanSettings.Builder().build(), timeoutMs);
        } catch (DeviceScanner.ScanInProgressException e) {
            // A second start leaves the running scan in place and tells the app nothing.
            Log.w(LOG_TAG, "A scan is already in progress");
        } catch (DeviceScanner.BluetoothUnavailableException e) {
            Log.e(LOG_TAG, "Bluetooth is unavailable");
            // Both startScan and connectToNearestBreathalyzer come here, so even an open-ended
            // scan reports an unavailable adapter as a connection timeout.
            callbacks.BACtrackConnectionTimeout();
        }
    }

    private BLEGattHandler createHandler(BluetoothGatt gatt) {
        // device must already be set by connectToDevice; its scanned type picks the class. C6 and
        // C8 share one controller, which sets the exact type from the serial number it reads.
        switch (device.type) {
            case BACTrackDeviceType_MOBILE:
                return new MobileBreathalyzer(context, commandQueue, commandListener, gatt, deviceListener);
            case BACTrackDeviceType_MOBILEV2:
                return new BreathalyzerMobileV2(context, commandQueue, commandListener, gatt, deviceListener);
            case BACTrackDeviceType_VIO:
                return new VioBreathalyzer(context, commandQueue, commandListener, gatt, deviceListener);
            case BACTrackDeviceType_C6:
            case BACTrackDeviceType_C8:
                return new BreathalyzerC6C8Controller(context, commandQueue, commandListener, gatt, deviceListener);
            case BACTrackDeviceType_SKYN:
                return new SkynDevice(context, commandQueue, commandListener, gatt, deviceListener);
            default:
                // An unknown type gets no handler, so onServicesDiscovered stops there: the link
                // stays up but no handler events follow.
                return null;
        }
    }

    /**
     * Switches on the notifications of the handler's characteristic; handler.reset() follows
     * when the descriptor is written.
     */
    private void enableNotifications(BluetoothGatt gatt) {
        // The service and UUIDs come from the handler, so this must run after handler is set.
        BluetoothGattCharacteristic characteristic = gatt.getService(handler.getServiceUuid())
                .getCharacteristic(handler.getWriteUuid());
        // setCharacteristicNotification only changes delivery on the phone; the device starts
        // sending once the descriptor below is written.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(handler.getNotifyUuid());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Queued like the other GATT operations; its completion arrives in onDescriptorWrite.
        commandQueue.enqueue(new WriteDescriptorCommand(commandListener, gatt, descriptor));
    }

    /**
     * The BLEGattHandler methods are named otherwise than the GATT events they serve: a read's
     * value goes to onCharacteristicWrite, a finished write to onCharacteristicRead, a written
     * descriptor to onDescriptorRead and the end of service discovery to onConnectionStateChange.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Stored here because the GATT object comes from the connect command; disconnect()
                // needs it.
                WellaFen.this.gatt = gatt;
                // The device name reaches the app before any handler exists; the type-specific
                // BACtrackConnected comes later from the handler.
                callbacks.BACtrackDidConnect(gatt.getDevice().getName());
                commandQueue.enqueue(new DiscoverServicesCommand(commandListener, gatt));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing first drops commands left over from this link, so a later
                // connectToDevice runs at once instead of waiting behind a read that will never
                // finish.
                commandQueue.clear();
                // Closing releases the GATT client; the field is cleared so that disconnect() no
                // longer reaches the closed object.
                gatt.close();
                WellaFen.this.gatt = null;
                // From here getBreathalyzer returns null and GATT events stop being forwarded.
                handler = null;
                callbacks.BACtrackDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each discovery builds a new handler, replacing any earlier one.
            handler = createHandler(gatt);
            if (handler != null) {
                // The handler learns of the finished discovery before enableNotifications reads
                // its UUIDs.
                handler.onConnectionStateChange(gatt, status);
                enableNotifications(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (handler != null) {
                handler.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (handler != null) {
                handler.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (handler != null) {
                handler.onDescriptorRead(gatt, descriptor, status);
                // reset follows every descriptor write that reaches here, after the handler has
                // seen the write.
                handler.reset();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (handler != null) {
                handler.onCharacteristicChanged(gatt, characteristic);
            }
        }
    };

    private final DeviceScanner.ScanListener scanListener = new DeviceScanner.ScanListener() {
        @Override
        public void foundDevice(BACtrackDevice device) {
            callbacks.BACtrackFoundBreathalyzer(device);
        }

        @Override
        public void scanTimedOut() {
            // Of the devices this scan found, the one with the strongest signal: with a Mobile V2
            // at -80 dBm and a C6 at -40 dBm, the C6 is picked.
            BACtrackDevice nearest = scanner.getStrongestDevice();
            if (nearest == null) {
                callbacks.BACtrackConnectionTimeout();
            } else {
                connectToDevice(nearest);
            }
        }

        @Override
        public void scanFailed(int errorCode) {
            // A failed scan looks to the app the same as finding nothing.
            callbacks.BACtrackConnectionTimeout();
        }
    };

    /**
     * Only logs: a failed, cancelled or timed-out command produces no app callback.
     */
    private final Command.CommandListener commandListener = new Command.CommandListener() {
        @Override
        public void commandComplete(Command command) {
            Log.d(LOG_TAG, "Command complete: " + command);
        }

        @Override
        public void commandFailed(Command command) {
            Log.e(LOG_TAG, "Command failed: " + command);
        }

        @Override
        public void commandCancelled(Command command) {
            Log.d(LOG_TAG, "Command cancelled: " + command);
        }

        @Override
        public void commandTimedOut(Command command) {
            Log.w(LOG_TAG, "Command timed out: " + command);
        }
    };

    /**
     * Passes each handler event on: those WellaFenCallbacks declares go to the app's callbacks,
     * the Skyn section to the app's sink, and the rest are only logged.
     */
    private final BACtrackDeviceListener deviceListener = new BACtrackDeviceListener() {
        @Override
        public void WellaFenKeyDeclined(String errorMessage) {
            callbacks.WellaFenKeyDeclined(errorMessage);
        }

        @Override
        public void WellaFenKeyAuthorized() {
            callbacks.WellaFenKeyAuthorized();
        }

        @Override
        public void BACtrackConnected(BACTrackDeviceType type) {
            callbacks.BACtrackConnected(type);
        }

        @Override
        public void BACtrackDidConnect(String message) {
            callbacks.BACtrackDidConnect(message);
        }

        @Override
        public void BACtrackDisconnected() {
            callbacks.BACtrackDisconnected();
        }

        @Override
        public void BACtrackConnectionTimeout() {
            callbacks.BACtrackConnectionTimeout();
        }

        @Override
        public void BACtrackFoundBreathalyzer(BACtrackDevice device) {
            callbacks.BACtrackFoundBreathalyzer(device);
        }

        @Override
        public void BACtrackCountdown(int count) {
            callbacks.BACtrackCountdown(count);
        }

        @Override
        public void BACtrackStart() {
            callbacks.BACtrackStart();
        }

        @Override
        public void BACtrackBlow(float progress) {
            callbacks.BACtrackBlow(progress);
        }

        @Override
        public void BACtrackAnalyzing() {
            callbacks.BACtrackAnalyzing();
        }

        @Override
        public void BACtrackResults(float measuredBac) {
            callbacks.BACtrackResults(measuredBac);
        }

        @Override
        public void BACtrackFirmwareVersion(String version) {
            callbacks.BACtrackFirmwareVersion(version);
        }

        @Override
        public void BACtrackSerial(String serial) {
            callbacks.BACtrackSerial(serial);
        }

        @Override
        public void BACtrackUseCount(int useCount) {
            callbacks.BACtrackUseCount(useCount);
        }

        // The byte is read unsigned, 0 to 255, and maps to 3.0 V plus about 0.012 V per step: 70
        // gives 0.7 × 1.2 + 3.0 = 3.84 V, and 100 gives 4.2 V.
        @Override
        public void setSensorState(byte battery) {
            // The battery voltage every handler makes of this byte.
            callbacks.BACtrackBatteryVoltage((battery & 0xFF) * 0.01f * 1.1999998f + 3.0f);
        }

        @Override
        public void BACtrackBatteryLevel(int level) {
            callbacks.BACtrackBatteryLevel(level);
        }

        @Override
        public void BACtrackError(int errorCode) {
            callbacks.BACtrackError(errorCode);
        }

        @Override
        public void BACtrackUnits(BACtrackUnit unit) {
            callbacks.BACtrackUnits(unit);
        }

        @Override
        public void notifyReady() {
            // This and the following logged events have no WellaFenCallbacks counterpart, so the
            // app never sees them.
            Log.d(LOG_TAG, "notifyReady");
        }

        @Override
        public void notifyStopped() {
            Log.d(LOG_TAG, "notifyStopped");
        }

        @Override
        public void notifyReset() {
            Log.d(LOG_TAG, "notifyReset");
        }

        @Override
        public void notifyCalibrated() {
            Log.d(LOG_TAG, "notifyCalibrated");
        }

        @Override
        public void notifyClosed() {
            Log.d(LOG_TAG, "notifyClosed");
        }

        @Override
        public void setMode(byte transmitPower) {
            Log.d(LOG_TAG, "setMode " + transmitPower);
        }

        @Override
        public void writePacket(byte[] calibrationResults) {
            Log.d(LOG_TAG, "writePacket " + calibrationResults.length + " bytes");
        }

        @Override
        public void handleResponse(byte[] protectionBits) {
            Log.d(LOG_TAG, "handleResponse " + protectionBits.length + " bytes");
        }

        @Override
        public void setDataListener(SkynRecords.SkynDataDump listener) {
            // The events from here on go only to the sink passed to the three-argument
            // constructor.
            sink.configureDataListener(listener);
        }

        @Override
        public void setSkynStatus(SkynRecords.SamplePoint status) {
            sink.configureStatus(status);
        }

        @Override
        public void scheduleAt(long timestamp, int sampleRate) {
            sink.scheduleAt(timestamp, sampleRate);
        }

        @Override
        public void setEnabled(boolean finished) {
            sink.setEnabled(finished);
        }

        @Override
        public void setDelay(long totalRecords) {
            sink.setDelay(totalRecords);
        }

        @Override
        public void setTimeout(long progress) {
            sink.setTimeout(progress);
        }

        @Override
        public void sendPacket(byte[] packet) {
            sink.sendPacket(packet);
        }

        @Override
        public void setSkynSettings(SkynRecords.EventRecord settings) {
            sink.configureSettings(settings);
        }

        @Override
        public void setLevel(int batteryCharge) {
            sink.setLevel(batteryCharge);
        }
    };
}
