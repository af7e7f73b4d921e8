package WellaFen.API;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import WellaFen.C6.BreathalyzerC6C8Controller;
import WellaFen.Commands.CommandQueue;
import WellaFen.Commands.ConnectCommand;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.BACtrackUnit;
import WellaFen.Mobile.MobileBreathalyzer;
import WellaFen.Mobile.MobileMessageHandler;
import WellaFen.Recorder;
import WellaFen.Skyn.SkynDevice;
import WellaFen.Skyn.SkynRecords;
import WellaFen.VIO.VioMessageCodec;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Looper;

import ble.uuids.CharacteristicUuids;
import gatt.extended.ExtendedCharacteristicUuids;
import gatt.profile.DeviceInfoUuids;
import gatt.proprietary.ProprietaryCharacteristicUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.StandInBreathalyzer;

@RunWith(RobolectricTestRunner.class)
public class WellaFenTest {
    /**
     * Short names for the characteristics the tests notify on or inspect; on a C6, C6_SERIAL also
     * receives the handler's command writes.
     */
    private static final UUID V1_SERIAL_RX = gatt.legacy.CharacteristicUuids.characteristicFFA2;
    private static final UUID V2_RX = ProprietaryCharacteristicUuids.proprietaryCharacteristic0003;
    private static final UUID V2_LEDS = ProprietaryCharacteristicUuids.proprietaryCharacteristic1002;
    private static final UUID C6_SERIAL = DeviceInfoUuids.customCharacteristicUuid;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder app = new Recorder();
    /**
     * One Recorder serves as both interfaces, so app events and Skyn sink events share a single
     * ordered list.
     */
    private final WellaFen wellaFen = new WellaFen(context, app.as(WellaFenCallbacks.class), app.as(BACtrackCommandSink.class));

    private static void idle(int seconds) {
        // Advances the main looper's clock and runs what falls due; six seconds outlasts the 5000
        // ms nearest-device scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static StandInBreathalyzer standIn(BACTrackDeviceType type, int address, String name, int rssi) {
        // Address 1 becomes 00:00:00:00:00:01; the final true is the flag the name-only devices in
        // the scan test set to false.
        return new StandInBreathalyzer(type, String.format("00:00:00:00:00:%02X", address), name, rssi, true);
    }

    /** A C6 or C8 tells which it is by the first byte of the serial number read at connection. */
    private static StandInBreathalyzer c6(int address, String serial, int rssi) {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_C6, address, "C_Family", rssi);
        // The serial is stored as ASCII bytes, the form the controller reads at connection.
        device.setValue(DeviceInfoUuids.serialNumberUuid, serial.getBytes(StandardCharsets.US_ASCII));
        return device;
    }

    private BLEGattHandler connectToNearest(StandInBreathalyzer device) {
        device.advertise();
        wellaFen.connectToNearestBreathalyzer();
        idle(6);
        // Null if nothing connected within the idle.
        return wellaFen.getBreathalyzer();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] mobilePacket(int... command) {
        // Wraps a command body in the Mobile framing the handlers parse; the Mobile V2
        // notifications use the same framing.
        return MobileMessageHandler.buildPacket(bytes(command));
    }

    private void assertBattery(float volts, int level) {
        // The voltage is a float computed as byte × 0.012 + 3.0, so it is compared within 0.001 V.
        assertEquals(volts, (Float) app.last("BACtrackBatteryVoltage"), 0.001f);
        assertEquals(level, app.last("BACtrackBatteryLevel"));
    }

    @Test
    public void scanClassifiesByServiceUuidOrNameAndReportsEachAddressOnce() {
        // The scan starts first and stays open until stopScan, so every advertiser below is seen
        // while it runs.
        wellaFen.startScan();
        standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILE, 1, "SmartBreathalyzer", -50).advertise();
        standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, 2, "SmartBreathalyzerV2", -50).advertise();
        standIn(BACTrackDeviceType.BACTrackDeviceType_VIO, 3, "VIO", -50).advertise();
        standIn(BACTrackDeviceType.BACTrackDeviceType_C6, 4, "C6", -50).advertise();
        standIn(BACTrackDeviceType.BACTrackDeviceType_SKYN, 5, "Wearable", -50).advertise();
        // These pass false as the last argument, so only their names can classify them; Headphones
        // stays UNKNOWN and must not be reported.
        Object[][] byName = {{BACTrackDeviceType.BACTrackDeviceType_MOBILE, "SmartBreathalyzer"},
                {BACTrackDeviceType.BACTrackDeviceType_VIO, "bacTrack VIO"}, {BACTrackDeviceType.BACTrackDeviceType_C6, "C_Family 6"},
                {BACTrackDeviceType.BACTrackDeviceType_SKYN, "Skyn 2"}, {BACTrackDeviceType.BACTrackDeviceType_UNKNOWN, "Headphones"}};
        for (int i = 0; i < byName.length; i++) {
            new StandInBreathalyzer((BACTrackDeviceType) byName[i][0], String.format("00:00:00:00:01:%02X", 6 + i),
                    (String) byName[i][1], -50, false).advertise();
        }
        // Same address as device 2 with a stronger signal, yet no second report is expected.
        standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, 2, "SmartBreathalyzerV2", -40).advertise();
        wellaFen.stopScan();
        // Advertised after stopScan, so never reported.
        standIn(BACTrackDeviceType.BACTrackDeviceType_VIO, 16, "bacTrack", -50).advertise();

        Map<String, BACTrackDeviceType> found = new HashMap<>();
        for (Object device : app.all("BACtrackFoundBreathalyzer")) {
            found.put(((WellaFen.BACtrackDevice) device).device.getAddress(), ((WellaFen.BACtrackDevice) device).type);
        }
        // Nine: five for 00:00:00:00:00:01 to 05, four of the five name-only devices with
        // Headphones dropped, and none for the repeat or the late VIO.
        assertEquals(9, app.events.size());
        assertEquals(BACTrackDeviceType.BACTrackDeviceType_MOBILE, found.get("00:00:00:00:00:01"));
        assertEquals(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, found.get("00:00:00:00:00:02"));
        assertEquals(BACTrackDeviceType.BACTrackDeviceType_VIO, found.get("00:00:00:00:00:03"));
        assertEquals(BACTrackDeviceType.BACTrackDeviceType_C6, found.get("00:00:00:00:00:04"));
        assertEquals(BACTrackDeviceType.BACTrackDeviceType_SKYN, found.get("00:00:00:00:00:05"));
        assertEquals(BACTrackDeviceType.BACTrackDeviceType_MOBILE, found.get("00:00:00:00:01:06"));
        assertEquals(BACTrackDeviceType.BACTrackDeviceType_VIO, found.get("00:00:00:00:01:07"));
        assertEquals(BACTrackDeviceType.BACTrackDeviceType_C6, found.get("00:00:00:00:01:08"));
        assertEquals(BACTrackDeviceType.BACTrackDeviceType_SKYN, found.get("00:00:00:00:01:09"));
    }

    @Test
    public void connectsToTheNearestBreathalyzerAndTellsC6FromC8() {
        // Two candidates: the V2 at -80 dBm and the C6 at -40 dBm; the stronger C6 must win.
        standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, 1, "SmartBreathalyzerV2", -80).advertise();
        BLEGattHandler handler = connectToNearest(c6(2, "0123", -40));

        assertTrue(handler instanceof BreathalyzerC6C8Controller);
        assertTrue(app.events.contains("BACtrackDidConnect [C_Family]"));
        assertTrue(app.events.contains("BACtrackConnected [BACTrackDeviceType_C6]"));
        // 30313233 is the hex of the ASCII serial 0123; the serial is reported in both forms.
        assertTrue(app.events.contains("BACtrackSerial [30313233]"));
        assertTrue(app.events.contains("BACtrackSerial [0123]"));
    }

    @Test
    public void connectsToAChosenDevice() {
        // The scan stays open and nothing is idled; connectToDevice gets the exact object the scan
        // reported, and serial 1999 is expected to give C8 where 0123 gave C6.
        wellaFen.startScan();
        c6(3, "1999", -60).advertise();
        wellaFen.connectToDevice((WellaFen.BACtrackDevice) app.last("BACtrackFoundBreathalyzer"));

        assertTrue(app.events.contains("BACtrackConnected [BACTrackDeviceType_C8]"));
    }

    @Test
    public void noBreathalyzerFoundOrAFailedScanIsAConnectionTimeout() {
        // Nothing advertises, so after the 5000 ms scan there is no strongest device and the
        // timeout is the only event.
        wellaFen.connectToNearestBreathalyzer();
        idle(6);
        assertEquals(Arrays.asList("BACtrackConnectionTimeout"), app.events);

        wellaFen.connectToNearestBreathalyzer();
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        // Fails every scan callback registered on the shadowed scanner, reaching scanFailed
        // without letting time pass.
        for (ScanCallback callback : shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        // Exactly two events: neither path records anything else.
        assertEquals(Arrays.asList("BACtrackConnectionTimeout", "BACtrackConnectionTimeout"), app.events);
    }

    @Test
    public void disconnectReportsAndClearsTheQueue() {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, 1, "SmartBreathalyzerV2", -50);
        BLEGattHandler handler = connectToNearest(device);
        // No firmware value is set, so that read stays in flight and the serial read waits behind it.
        handler.isConnected();
        handler.isScanning();
        // Commands are still queued at this point, so this checks that the disconnect path empties
        // the queue.
        wellaFen.disconnect();

        assertEquals("BACtrackDisconnected", app.events.get(app.events.size() - 1));
        assertNull(wellaFen.getBreathalyzer());
        // The queue is empty again, so a new connection starts at once.
        wellaFen.connectToDevice((WellaFen.BACtrackDevice) app.last("BACtrackFoundBreathalyzer"));
        assertEquals("BACtrackConnected [BACTrackDeviceType_MOBILEV2]", app.events.get(app.events.size() - 1));
    }

    @Test
    public void mobileV1BlowTestFromCountdownToResult() throws Exception {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILE, 1, "SmartBreathalyzer", -50);
        BLEGattHandler handler = connectToNearest(device);
        assertTrue(app.events.contains("BACtrackConnected [BACTrackDeviceType_MOBILE]"));

        // On the Mobile, isEnabled returns true and writes the framed 0x72 0x03 command to FFA1.
        assertTrue(handler.isEnabled());
        assertArrayEquals(mobilePacket(0x72, 0x03), device.value(gatt.legacy.CharacteristicUuids.characteristicFFA1));
        // The second byte of each body is the stage: 1 countdown with the count in the fifth byte,
        // 2 start, 3 blow, 4 analyzing, 5 result.
        device.notify(V1_SERIAL_RX, mobilePacket(0x81, 1, 0, 0, 3));
        device.notify(V1_SERIAL_RX, mobilePacket(0x81, 2));
        device.notify(V1_SERIAL_RX, mobilePacket(0x81, 3));
        // Blow progress on the Mobile comes from a timer, so the test waits for the first
        // BACtrackBlow instead of asserting it at once.
        assertTrue(app.await("BACtrackBlow"));
        device.notify(V1_SERIAL_RX, mobilePacket(0x81, 4));
        // The result bytes 0x03 0x20 make 800, expected as 0.08.
        device.notify(V1_SERIAL_RX, mobilePacket(0x81, 5, 0x03, 0x20));

        assertTrue(app.events.containsAll(Arrays.asList("BACtrackCountdown [3]", "BACtrackStart",
                "BACtrackAnalyzing", "BACtrackResults [0.08]")));
    }

    @Test
    public void mobileV1ErrorStopsTheBlowTimer() throws Exception {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILE, 1, "SmartBreathalyzer", -50);
        connectToNearest(device);
        device.notify(V1_SERIAL_RX, mobilePacket(0x81, 2));
        device.notify(V1_SERIAL_RX, mobilePacket(0x81, 3));
        assertTrue(app.await("BACtrackBlow"));
        // Error code 2 arrives while the blow is running.
        device.notify(V1_SERIAL_RX, mobilePacket(0x82, 2));
        // The first sleep lets a tick already under way land before counting; the second gives the
        // timer time to fire again, and the unchanged count shows it stopped.
        Thread.sleep(250);
        int blows = app.all("BACtrackBlow").size();
        Thread.sleep(300);

        assertTrue(app.events.contains("BACtrackError [2]"));
        assertEquals(blows, app.all("BACtrackBlow").size());
    }

    @Test
    public void mobileV1DeviceInformation() {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILE, 1, "SmartBreathalyzer", -50);
        device.setValue(gatt.legacy.CharacteristicUuids.firmwareRevisionUuid, "1.7".getBytes());
        // FFF1 holds raw bytes, reported as the hex string 12AB.
        device.setValue(gatt.legacy.CharacteristicUuids.characteristicFFF1, bytes(0x12, 0xAB));
        device.setValue(gatt.legacy.CharacteristicUuids.batteryLevelUuid, bytes(70));
        BLEGattHandler handler = connectToNearest(device);
        // The two bytes after the count, 0x01 0x2C, form the use count 0x012C = 300.
        device.notify(V1_SERIAL_RX, mobilePacket(0x81, 1, 0, 0, 3, 0x01, 0x2C));

        // These calls start the reads whose results the assertions check; their return values are
        // unused.
        handler.isConnected();
        handler.isScanning();
        handler.isReady();
        handler.isSupported();
        assertTrue(app.events.containsAll(Arrays.asList("BACtrackFirmwareVersion [1.7]", "BACtrackSerial [12AB]",
                "BACtrackUseCount [300]")));
        // Battery byte 70 gives 0.7 × 1.2 + 3.0 = 3.84 V, and the handler reports level 2 for it.
        assertBattery(3.84f, 2);
    }

    @Test
    public void mobileV1Controls() {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILE, 1, "SmartBreathalyzer", -50);
        BLEGattHandler handler = connectToNearest(device);
        UUID ledOne = gatt.legacy.CharacteristicUuids.characteristicFFF6;
        UUID ledTwo = gatt.legacy.CharacteristicUuids.characteristicFFF7;
        UUID pulse = gatt.legacy.CharacteristicUuids.characteristicFFF8;

        // Each control writes one byte to one of three vendor characteristics: FFF6 and FFF7 take
        // a value each, and FFF8 takes pulse bits.
        handler.setNotifications(true);
        assertArrayEquals(bytes(0x9F), device.value(ledOne));
        handler.setIndications(false);
        assertArrayEquals(bytes(0), device.value(ledTwo));
        handler.setReadEnabled(true);
        assertArrayEquals(bytes(1), device.value(pulse));
        // Read and write pulses are separate bits: read alone is 1, both are 3, and after read is
        // cleared only write's 2 remains.
        handler.setWriteEnabled(true);
        assertArrayEquals(bytes(3), device.value(pulse));
        handler.setReadEnabled(false);
        assertArrayEquals(bytes(2), device.value(pulse));
        // 300 does not fit a byte; its low byte is 300 − 256 = 44.
        handler.setPriority(300);
        assertArrayEquals(bytes(44), device.value(ledOne));
        // -1 is written as its low byte, 0xFF.
        handler.setMtu(-1);
        assertArrayEquals(bytes(0xFF), device.value(ledTwo));
        handler.isPaired();
        assertArrayEquals(bytes(0x01), device.value(gatt.legacy.CharacteristicUuids.characteristicFFFB));
    }

    @Test
    public void mobileV1ReadsReachACallersOwnListener() {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILE, 1, "SmartBreathalyzer", -50);
        device.setValue(gatt.legacy.CharacteristicUuids.characteristicFFFE, bytes(1));
        device.setValue(gatt.legacy.CharacteristicUuids.characteristicFFFC, bytes(1, 2));
        device.setValue(gatt.legacy.CharacteristicUuids.characteristicFFF9, bytes(7));
        Recorder own = new Recorder();
        // The arrays let the anonymous callback, which may only capture effectively final locals,
        // see a handler and link assigned later.
        BLEGattHandler[] handler = new BLEGattHandler[1];
        BluetoothGatt[] link = new BluetoothGatt[1];
        CommandQueue queue = new CommandQueue(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                link[0] = gatt;
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Reads go to onCharacteristicWrite, the same crossing WellaFen's gattCallback
                // makes.
                handler[0].onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        // The connect completes inside enqueue here, so link[0] is set when the next line uses it;
        // the null listener means command reports go nowhere.
        queue.enqueue(new ConnectCommand(context, null, context.getSystemService(BluetoothManager.class).getAdapter(), device.device));
        // Without WellaFen nothing runs discovery, so the test starts it before creating the
        // handler.
        link[0].discoverServices();
        handler[0] = new MobileBreathalyzer(context, queue, null, link[0], own.as(BACtrackDeviceListener.class));
        handler[0].onConnectionStateChange(link[0], BluetoothGatt.GATT_SUCCESS);

        handler[0].isBusy();
        handler[0].hasPendingWrite();
        handler[0].isClosed();
        // The three reads reach the caller's own listener as these events, in call order, with no
        // WellaFen involved.
        assertEquals(Arrays.asList("setMode [-6]", "writePacket [[1, 2]]", "handleResponse [[7]]"), own.events);
    }

    @Test
    public void mobileV2BlowTestFromCountdownToResult() {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, 1, "SmartBreathalyzerV2", -50);
        BLEGattHandler handler = connectToNearest(device);

        assertTrue(handler.isEnabled());
        // The Mobile V2 writes 02 72 03 E0 to characteristic 0002.
        assertArrayEquals(bytes(0x02, 0x72, 0x03, 0xE0), device.value(ProprietaryCharacteristicUuids.proprietaryCharacteristic0002));
        device.notify(V2_RX, mobilePacket(0x81, 1, 0, 0, 3));
        device.notify(V2_RX, mobilePacket(0x81, 2));
        // A blow byte of 5 is expected as progress 1.0.
        device.notify(V2_RX, mobilePacket(0x81, 3, 0, 0, 5));
        device.notify(V2_RX, mobilePacket(0x81, 4));
        device.notify(V2_RX, mobilePacket(0x81, 5, 0x03, 0x20));

        // The last five events in exactly this order, one per packet.
        assertEquals(Arrays.asList("BACtrackCountdown [3]", "BACtrackStart", "BACtrackBlow [1.0]", "BACtrackAnalyzing",
                "BACtrackResults [0.08]"), app.events.subList(app.events.size() - 5, app.events.size()));
    }

    @Test
    public void mobileV2DeviceInformation() {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, 1, "SmartBreathalyzerV2", -50);
        device.setValue(ProprietaryCharacteristicUuids.firmwareRevisionUuid, "2.1".getBytes());
        device.setValue(ProprietaryCharacteristicUuids.serialNumberUuid, "V2-77".getBytes());
        // Byte 100 gives 1.0 × 1.2 + 3.0 = 4.2 V, expected with level 3.
        device.setValue(ProprietaryCharacteristicUuids.batteryLevelUuid, bytes(100));
        BLEGattHandler handler = connectToNearest(device);
        // 0x00 0x2A is a use count of 42; unlike the Mobile's hex, the serial here is reported as
        // its text.
        device.notify(V2_RX, mobilePacket(0x81, 1, 0, 0, 3, 0x00, 0x2A));

        handler.isConnected();
        handler.isScanning();
        handler.isReady();
        handler.isSupported();
        assertTrue(app.events.containsAll(Arrays.asList("BACtrackFirmwareVersion [2.1]", "BACtrackSerial [V2-77]",
                "BACtrackUseCount [42]")));
        assertBattery(4.2f, 3);
    }

    @Test
    public void mobileV2LedControls() {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_MOBILEV2, 1, "SmartBreathalyzerV2", -50);
        BLEGattHandler handler = connectToNearest(device);

        handler.setNotifications(true);
        // Intensity writes are three bytes, 0 then the LED then the intensity; pulse writes are
        // two bytes, 1 then the pulse number.
        assertArrayEquals(bytes(0, 1, 0xFF), device.value(V2_LEDS));
        handler.setIndications(false);
        assertArrayEquals(bytes(0, 2, 0), device.value(V2_LEDS));
        handler.setReadEnabled(true);
        assertArrayEquals(bytes(1, 1), device.value(V2_LEDS));
        handler.setWriteEnabled(true);
        assertArrayEquals(bytes(1, 2), device.value(V2_LEDS));
        // Switching a pulse off sends the last intensity again.
        handler.setReadEnabled(false);
        assertArrayEquals(bytes(0, 1, 0xFF), device.value(V2_LEDS));
    }

    @Test
    public void vioBlowTestWithFramesSplitAcrossNotifications() {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_VIO, 1, "bacTrack", -50);
        device.setValue(CharacteristicUuids.firmwareRevisionUuid, "3.0".getBytes());
        BLEGattHandler handler = connectToNearest(device);
        assertTrue(app.events.contains("BACtrackConnected [BACTrackDeviceType_VIO]"));

        handler.isEnabled();
        // Six frames: countdown, start, blow, analyzing and result bodies, then a 0x83 use-count
        // body.
        for (byte[] body : new byte[][]{bytes(0x81, 1, 8, 0, 0), bytes(0x81, 2, 0, 0, 0), bytes(0x81, 3, 0, 0, 0),
                bytes(0x81, 4, 0, 0, 0), bytes(0x81, 5, 0, 0xF4, 0x01), bytes(0x83, 1, 0, 0x01, 0x2C)}) {
            byte[] frame = VioMessageCodec.buildFrame(body);
            // A stray 0x02, or a stray 0x10, ahead of a frame's start must not cost the frame.
            ByteArrayOutputStream first = new ByteArrayOutputStream();
            // Bodies whose second byte is even, 2 and 4, get a stray 0x02 and the rest a stray
            // 0x10 0x55, so both kinds of stray prefix are covered.
            first.writeBytes(body[1] % 2 == 0 ? bytes(0x02) : bytes(0x10, 0x55));
            // Splitting after six bytes makes every frame span two notifications, so the handler
            // must keep a partial frame until the rest arrives.
            first.writeBytes(Arrays.copyOfRange(frame, 0, 6));
            device.notify(CharacteristicUuids.vendorCharacteristicUuid04, first.toByteArray());
            device.notify(CharacteristicUuids.vendorCharacteristicUuid04, Arrays.copyOfRange(frame, 6, frame.length));
        }
        // An unsplit error frame carrying code 5.
        device.notify(CharacteristicUuids.vendorCharacteristicUuid04, VioMessageCodec.buildFrame(bytes(0x82, 5)));
        handler.isSupported();

        assertTrue(app.events.containsAll(Arrays.asList("BACtrackFirmwareVersion [3.0]", "BACtrackCountdown [3]",
                "BACtrackStart", "BACtrackBlow [0.0]", "BACtrackAnalyzing", "BACtrackResults [0.05]",
                "BACtrackUseCount [300]", "BACtrackError [5]")));
        // 3.0 V is what the voltage formula gives for a byte of 0; the expected level is 0.
        assertBattery(3.0f, 0);
    }

    @Test
    public void c6BlowTestFromCountdownToResult() throws Exception {
        StandInBreathalyzer device = c6(1, "0123", -50);
        BLEGattHandler handler = connectToNearest(device);

        assertTrue(handler.isEnabled());
        // On a C6, isEnabled writes 0 1 to the same characteristic the device notifies on.
        assertArrayEquals(bytes(0, 1), device.value(C6_SERIAL));
        device.notify(C6_SERIAL, bytes(0x80, 1, 3));
        device.notify(C6_SERIAL, bytes(0x80, 2, 0));
        device.notify(C6_SERIAL, bytes(0x80, 3, 0));
        // C6 notifications are 0x80 followed by a stage: 1 countdown, 2 start, 3 blow; the
        // analyzing event is awaited because it does not follow at once.
        assertTrue(app.await("BACtrackAnalyzing"));
        // Stage 6 carries the result 0x0050 = 80, expected as 0.08.
        device.notify(C6_SERIAL, bytes(0x80, 6, 0, 0x00, 0x50));

        assertTrue(app.events.containsAll(Arrays.asList("BACtrackCountdown [3]", "BACtrackStart", "BACtrackBlow [0.0]",
                "BACtrackResults [0.08]")));
    }

    @Test
    public void c6DeviceInformation() {
        StandInBreathalyzer device = c6(1, "0123", -50);
        device.setValue(DeviceInfoUuids.firmwareRevisionUuid, "6.2".getBytes());
        BLEGattHandler handler = connectToNearest(device);

        handler.isConnected();
        handler.isReady();
        // isReady writes 5 10; the 0x85 reply holds the use count 0x2C 0x01, low byte first, =
        // 300.
        assertArrayEquals(bytes(5, 10), device.value(C6_SERIAL));
        device.notify(C6_SERIAL, bytes(0x85, 0, 0x2C, 0x01));
        handler.isSupported();
        assertArrayEquals(bytes(8), device.value(C6_SERIAL));
        // isSupported writes 8; the 0x88 reply 0xB8 0x0B, low byte first, is 3000, expected as 3.0
        // V with level 4.
        device.notify(C6_SERIAL, bytes(0x88, 0xB8, 0x0B));

        assertTrue(app.events.containsAll(Arrays.asList("BACtrackFirmwareVersion [6.2]", "BACtrackUseCount [300]")));
        assertBattery(3.0f, 4);
    }

    @Test
    public void c6UnitsAreWrittenAndReportedBack() {
        StandInBreathalyzer device = c6(1, "0123", -50);
        BLEGattHandler handler = connectToNearest(device);

        handler.isUnitSupported(BACtrackUnit.BACtrackUnit_permilleByMass);
        // 11 is the ordinal of BACtrackUnit_permilleByMass, the byte the C6 uses for that unit.
        assertArrayEquals(bytes(6, 9, 11), device.value(C6_SERIAL));
        device.notify(C6_SERIAL, bytes(0x85, 0, 9, 11));
        assertEquals(BACtrackUnit.BACtrackUnit_permilleByMass, app.last("BACtrackUnits"));
    }

    @Test
    public void skynSyncFromStartToTheDataDump() {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_SKYN, 1, "Skyn", -50);
        device.setValue(ExtendedCharacteristicUuids.firmwareRevisionUuid, "4.1".getBytes());
        device.setValue(ExtendedCharacteristicUuids.serialNumberUuid, "SK-9".getBytes());
        device.setValue(ExtendedCharacteristicUuids.batteryLevelUuid, bytes(80));
        SkynDevice skyn = (SkynDevice) connectToNearest(device);
        // The battery read reaches the sink as setLevel with the raw 80.
        assertTrue(app.events.containsAll(Arrays.asList("BACtrackFirmwareVersion [4.1]", "setLevel [80]",
                "BACtrackConnected [BACTrackDeviceType_SKYN]")));
        // The serial arrives only after isScanning.
        skyn.isScanning();
        assertTrue(app.events.contains("BACtrackSerial [SK-9]"));

        UUID commands = ExtendedCharacteristicUuids.extendedCharacteristic0002;
        UUID data = ExtendedCharacteristicUuids.extendedCharacteristic0003;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        skyn.initialize();
        skyn.startSync();
        // startSync writes command 0.
        assertArrayEquals(bytes(0), device.value(commands));
        byte[][] packets = {
                bytes(0x93, 3, 0, 0, 0),
                // Two calibration points: 100 counts at 0.0, 200 counts at 0.001 (float bits 3A83126F).
                bytes(0x85, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                bytes(0x85, 1, 0, 0, 200, 0, 0x6F, 0x12, 0x83, 0x3A, 0, 0, 0, 0)};
        for (byte[] packet : packets) {
            device.notify(data, packet);
            sent.writeBytes(packet);
        }
        skyn.fetchRecords();
        // fetchRecords writes 20 followed by the count 3 from the 0x93 header, as four bytes low
        // first.
        assertArrayEquals(bytes(20, 3, 0, 0, 0), device.value(commands));
        // A timing entry at 1572286369 (0x5DB72FA1), 20 samples a minute; a sample; a charger event.
        byte[] records = bytes(0x94, 0, 0, 0xA1, 0x2F, 0xB7, 0x5D, 20, 0, 1, 0, 150, 0, 0x00, 0x10, 0x10, 0,
                2, 0, 0xA2, 0x2F, 0xB7, 0x5D, 3, 0);
        // Entries are a two-byte type and a body: type 0 timing (timestamp, rate), type 1 sample,
        // type 2 event (timestamp, code 3).
        device.notify(data, records);
        sent.writeBytes(records);
        // sendStop writes 19, and the collected dump goes to the sink.
        skyn.sendStop();

        SkynRecords.SkynDataDump dump = (SkynRecords.SkynDataDump) app.last("configureDataListener");
        assertEquals("4.1", dump.firmwareVersion);
        // The event entry goes to configureSettings instead of becoming a record, leaving one
        // sensor record.
        assertEquals(1, dump.records.size());
        SkynRecords.SensorRecord sensor = (SkynRecords.SensorRecord) dump.records.get(0);
        assertEquals(1572286369L, sensor.timestamp);
        // Sample value 150 lies halfway between the calibration counts 100 and 200; the expected
        // tac is 500.
        assertEquals(500, sensor.samplePoints.get(0).tac, 0.01);
        assertTrue(app.events.containsAll(Arrays.asList("setDelay [3]", "scheduleAt [1572286369, 20]", "setTimeout [3]",
                "setEnabled [true]")));
        assertEquals(3, ((SkynRecords.EventRecord) app.last("configureSettings")).eventCode);
        // The sink gets every data notification of the sync, concatenated in arrival order.
        assertArrayEquals(sent.toByteArray(), (byte[]) app.last("sendPacket"));
        assertArrayEquals(bytes(19), device.value(commands));
    }

    @Test
    public void skynSamplesAfterPowerRestoredMoveToTheSyncedClock() {
        StandInBreathalyzer device = standIn(BACTrackDeviceType.BACTrackDeviceType_SKYN, 1, "Skyn", -50);
        device.setValue(ExtendedCharacteristicUuids.firmwareRevisionUuid, "4.1".getBytes());
        SkynDevice skyn = (SkynDevice) connectToNearest(device);
        UUID data = ExtendedCharacteristicUuids.extendedCharacteristic0003;
        skyn.startSync();
        // The header announces seven records; only one calibration point follows.
        device.notify(data, bytes(0x93, 7, 0, 0, 0));
        device.notify(data, bytes(0x85, 1, 0, 0, 200, 0, 0x6F, 0x12, 0x83, 0x3A, 0, 0, 0, 0));
        skyn.fetchRecords();
        // Timing 1572286369, a sample, power restored (event 11) at device time 0, a sample, time
        // synchronized (event 12) at device time 57, timing 1572286469, a sample.
        device.notify(data, bytes(0x94, 0, 0, 0xA1, 0x2F, 0xB7, 0x5D, 20, 0, 1, 0, 150, 0, 0, 0x10, 0x10, 0,
                2, 0, 0, 0, 0, 0, 11, 0, 1, 0, 150, 0, 0, 0x10, 0x10, 0, 2, 0, 57, 0, 0, 0, 12, 0,
                0, 0, 0x05, 0x30, 0xB7, 0x5D, 20, 0, 1, 0, 150, 0, 0, 0x10, 0x10, 0));

        SkynRecords.SkynDataDump dump = (SkynRecords.SkynDataDump) app.last("configureDataListener");
        long[] starts = new long[dump.records.size()];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = ((SkynRecords.SensorRecord) dump.records.get(i)).timestamp;
        }
        // The record opened after power restored is back-dated from the sync: 0x5DB73005 =
        // 1572286469, minus the 57 device seconds, gives 1572286412.
        assertArrayEquals(new long[]{1572286369L, 1572286469L - 57, 1572286469L}, starts);
        // A sample after the sync has finished, before any timing entry.
        device.notify(data, bytes(0x94, 1, 0, 150, 0, 0, 0x10, 0x10, 0));
        // Four configureStatus calls, one more than the three samples in the fetched records.
        assertEquals(4, app.all("configureStatus").size());
    }
}
