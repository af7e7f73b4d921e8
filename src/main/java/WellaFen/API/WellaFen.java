package WellaFen.API;

import WellaFen.Constants.BACTrackDeviceType;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.UUID;

public class WellaFen {

    /**
     * A breathalyzer found by a scan: its Bluetooth device, signal strength, advertised service
     * UUIDs and the type it was classified as.
     */
    public static class BACtrackDevice {
        public final BluetoothDevice device;
        public final int rssi;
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
}
