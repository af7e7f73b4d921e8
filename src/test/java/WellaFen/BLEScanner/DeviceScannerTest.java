package WellaFen.BLEScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.Services;
import WellaFen.Recorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

import standin.StandInBreathalyzer;

@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {

    @Test
    public void advertisedSixteenAndHundredTwentyEightBitUuidsEqualTheConstants() {
        // The record is a run of advertising structures, each a length byte counting its type byte
        // plus data. The buffer is little-endian because Bluetooth sends UUIDs least significant
        // byte first.
        ByteBuffer record = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        // The length 5 covers the type byte plus two 2-byte UUIDs, each written low byte first.
        record.put(new byte[]{5, 0x03, (byte) 0xF0, (byte) 0xFF, (byte) 0xA0, (byte) 0xFF});
        // The length 17 covers the type byte plus one 16-byte UUID.
        record.put(new byte[]{17, 0x07});
        // Writing the low half first, both halves little-endian, lays the whole UUID out in
        // reversed byte order.
        record.putLong(Services.MOBILEV2_BREATH.getLeastSignificantBits());
        record.putLong(Services.MOBILEV2_BREATH.getMostSignificantBits());

        // Parsing needs no adapter or listener, so nulls are enough here.
        DeviceScanner scanner = new DeviceScanner(null, null, null);
        // The expected order follows the record: both 16-bit entries, expanded to full UUIDs, then
        // the 128-bit one; the flags structure adds nothing.
        assertEquals(Arrays.asList(Services.MOBILE_GENERAL, Services.MOBILE_SERIAL, Services.MOBILEV2_BREATH),
                scanner.parseServiceUuids(record.array()));
    }

    @Test
    public void scanListsPicksTheStrongestTimesOutRetriesAndFails() throws Exception {
        Recorder recorder = new Recorder();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        DeviceScanner scanner = new DeviceScanner(adapter, recorder.as(DeviceScanner.ScanListener.class), null);
        // The RSSI values are -70 and -40, so the second device is the stronger signal.
        new StandInBreathalyzer(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, "00:00:00:00:00:01", "SmartBreathalyzerV2", -70, true).advertise();
        new StandInBreathalyzer(BACTrackDeviceType.BACTrackDeviceType_C6, "00:00:00:00:00:02", "C_Family", -40, true).advertise();

        scanner.startScan(null, new ScanSettings.Builder().build(), 1000);
        // Both advertisers are already listed without idling the looper.
        assertEquals(2, scanner.getDevices().size());
        // The strongest device is the one with the higher RSSI: -40 beats -70.
        assertEquals("00:00:00:00:00:02", scanner.getStrongestDevice().device.getAddress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two listener events come before the time-out, which fires once one second passes the
        // 1000 ms limit.
        assertEquals("scanTimedOut", recorder.events.get(2));
        assertFalse(scanner.isScanning());

        // The retry brings the event count from three to five.
        scanner.retryScan();
        assertEquals(5, recorder.events.size());
        // A retry while a scan is running throws rather than starting a second scan.
        assertThrows(DeviceScanner.ScanInProgressException.class, scanner::retryScan);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        // The argument 3 is the value of SCAN_FAILED_INTERNAL_ERROR.
        assertEquals("scanFailed [3]", recorder.events.get(5));
        assertFalse(scanner.isScanning());

        // The failed scan's timeout must not stop the next scan early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The failed scan began at 1000 ms, so its time-out falls due at 2000 ms, and the 600 ms
        // idle below reaches 2100 ms. If that time-out were still pending it would end this scan,
        // which started at 1500 ms.
        scanner.retryScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(scanner.isScanning());
        assertEquals(1, recorder.all("scanTimedOut").size());
    }

    @Test
    public void aScanThatCannotStartLeavesNoScanOrTimeoutBehind() throws Exception {
        Recorder recorder = new Recorder();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        DeviceScanner scanner = new DeviceScanner(adapter, recorder.as(DeviceScanner.ScanListener.class), null);
        ScanSettings settings = new ScanSettings.Builder().build();

        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        adapter.disable();
        assertThrows(DeviceScanner.BluetoothUnavailableException.class, () -> scanner.startScan(null, settings, 1000));
        adapter.enable();
        // The test expects a timeout of 0 to leave the scan running past one second, so no
        // time-out is scheduled.
        scanner.startScan(null, settings, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scanner.isScanning());
        // No event at all shows that the refused start left no time-out behind and that nothing
        // was reported.
        assertTrue(recorder.events.isEmpty());
    }
}
