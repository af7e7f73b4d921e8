package example;

import static org.robolectric.Shadows.shadowOf;

import WellaFen.API.BLEGattHandler;
import WellaFen.API.WellaFen;
import WellaFen.API.WellaFenCallbacks;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.BACtrackUnit;

import android.os.Looper;

import gatt.proprietary.ProprietaryCharacteristicUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInBreathalyzer;

/**
 * The README's example: an app's part, run under Robolectric. It connects to the nearest
 * breathalyzer (the stand-in Mobile V2 from stubs/), reads its firmware version and serial number,
 * starts the countdown, lets the stand-in send the test's packets, and disconnects. Each callback
 * prints one line; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class WellaFenExample {

    @Test
    public void run() {
        // The breathalyzer: a stand-in Mobile V2, advertising.
        StandInBreathalyzer breathalyzer = new StandInBreathalyzer(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2,
                "00:11:22:33:44:55", "SmartBreathalyzerV2", -55, true);
        // These are the values the handler's reads return once connected, so they come back as
        // BACtrackFirmwareVersion 2.1 and BACtrackSerial V2-0001.
        breathalyzer.setValue(ProprietaryCharacteristicUuids.firmwareRevisionUuid, "2.1".getBytes());
        breathalyzer.setValue(ProprietaryCharacteristicUuids.serialNumberUuid, "V2-0001".getBytes());
        breathalyzer.advertise();

        // The app's part.
        WellaFen wellaFen = new WellaFen(RuntimeEnvironment.getApplication(), new PrintingCallbacks());
        // Starts a 5000 ms scan; when it times out, the strongest device found is connected, so no
        // handler exists yet on return.
        wellaFen.connectToNearestBreathalyzer();
        // idleFor moves the main looper's clock forward and runs what falls due; six seconds
        // passes the 5000 ms scan window, so the timeout, the connect, service discovery and the
        // notification setup all get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Null unless a breathalyzer connected and finished service discovery during the idle
        // above.
        BLEGattHandler handler = wellaFen.getBreathalyzer();
        // The return values are dropped; on a Mobile V2, isConnected starts the firmware read and
        // isScanning the serial read, and their results arrive as callbacks.
        handler.isConnected();
        handler.isScanning();
        // Writes the command that starts the countdown, so the packets below arrive as the
        // device's replies to it.
        handler.isEnabled();

        // What the breathalyzer sends: countdown 3, 2, 1, start, blow, analyzing, result 0x0320.
        int[][] packets = {{0x02, 0x81, 1, 0, 0, 3, 0xE0}, {0x02, 0x81, 1, 0, 0, 2, 0xE0}, {0x02, 0x81, 1, 0, 0, 1, 0xE0},
                {0x02, 0x81, 2, 0, 0, 0, 0xE0}, {0x02, 0x81, 3, 0, 0, 5, 0xE0}, {0x02, 0x81, 4, 0, 0, 0, 0xE0},
                {0x02, 0x81, 5, 0x03, 0x20, 0, 0xE0}};
        // Values above 0x7F such as 0xE0 are not byte literals in Java, so each row is written as
        // ints and narrowed; (byte) 0xE0 keeps the bit pattern and becomes -32.
        for (int[] packet : packets) {
            byte[] bytes = new byte[packet.length];
            for (int i = 0; i < packet.length; i++) {
                bytes[i] = (byte) packet[i];
            }
            // Each packet becomes one callback, in order; the final one carries 0x0320 = 800,
            // which the Mobile V2 handler reports as 0.08.
            breathalyzer.notify(ProprietaryCharacteristicUuids.proprietaryCharacteristic0003, bytes);
        }

        // BACtrackDisconnected is printed only when the link reports it is down, after the handler
        // and the GATT link are both told to disconnect.
        wellaFen.disconnect();
    }

    /** An app's callbacks: each prints one line. */
    static class PrintingCallbacks implements WellaFenCallbacks {
        @Override
        public void WellaFenKeyDeclined(String errorMessage) {
            System.out.println("WellaFenKeyDeclined " + errorMessage);
        }

        @Override
        public void WellaFenKeyAuthorized() {
            System.out.println("WellaFenKeyAuthorized");
        }

        @Override
        public void BACtrackConnected(BACTrackDeviceType type) {
            System.out.println("BACtrackConnected " + type.getDisplayName());
        }

        @Override
        public void BACtrackDidConnect(String message) {
            System.out.println("BACtrackDidConnect " + message);
        }

        @Override
        public void BACtrackDisconnected() {
            System.out.println("BACtrackDisconnected");
        }

        @Override
        public void BACtrackConnectionTimeout() {
            System.out.println("BACtrackConnectionTimeout");
        }

        @Override
        public void BACtrackFoundBreathalyzer(WellaFen.BACtrackDevice device) {
            // Prints the type the scan classified, the Bluetooth address and the signal strength
            // the scan reported.
            System.out.println("BACtrackFoundBreathalyzer " + device.type.getDisplayName() + " " + device.device.getAddress()
                    + " " + device.rssi + " dBm");
        }

        @Override
        public void BACtrackCountdown(int count) {
            System.out.println("BACtrackCountdown " + count);
        }

        @Override
        public void BACtrackStart() {
            System.out.println("BACtrackStart");
        }

        @Override
        public void BACtrackBlow(float progress) {
            System.out.println("BACtrackBlow " + progress);
        }

        @Override
        public void BACtrackAnalyzing() {
            System.out.println("BACtrackAnalyzing");
        }

        @Override
        public void BACtrackResults(float measuredBac) {
            System.out.println("BACtrackResults " + measuredBac);
        }

        @Override
        public void BACtrackFirmwareVersion(String version) {
            System.out.println("BACtrackFirmwareVersion " + version);
        }

        @Override
        public void BACtrackSerial(String serial) {
            System.out.println("BACtrackSerial " + serial);
        }

        @Override
        public void BACtrackUseCount(int useCount) {
            System.out.println("BACtrackUseCount " + useCount);
        }

        @Override
        public void BACtrackBatteryVoltage(float voltage) {
            System.out.println("BACtrackBatteryVoltage " + voltage);
        }

        @Override
        public void BACtrackBatteryLevel(int level) {
            System.out.println("BACtrackBatteryLevel " + level);
        }

        @Override
        public void BACtrackError(int errorCode) {
            System.out.println("BACtrackError " + errorCode);
        }

        @Override
        public void BACtrackUnits(BACtrackUnit unit) {
            System.out.println("BACtrackUnits " + unit);
        }
    }
}
