/*
 * Robolectric tests of rules that several breathalyzer models share or keep. They cover
 * battery-level debouncing in four model classes, the mapping of C6/C8 status codes to errors, the
 * disconnect watchdog that VIO status updates set, and Mobile packet parsing. Every model reports
 * to one Recorder proxy of BACtrackDeviceListener, so the tests read the listener calls as ordered
 * text.
 */
package WellaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import WellaFen.API.BACtrackDeviceListener;
import WellaFen.C6.BreathalyzerC6C8Controller;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Mobile.MobileBreathalyzer;
import WellaFen.Mobile.MobileMessageHandler;
import WellaFen.MobileV2.BreathalyzerMobileV2;
import WellaFen.VIO.VioBreathalyzer;
import WellaFen.VIO.VioMessageCodec;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Recorder recorder = new Recorder();
    /**
     * Model constructors get nulls except this listener, because the tested methods only reach the
     * listener.
     */
    private final BACtrackDeviceListener listener = recorder.as(BACtrackDeviceListener.class);

    /**
     * Every reading emits a level, even an unchanged one. With Mobile voltages, 3.75 gives 1 at
     * once, 3.6 keeps 1, 3.65 confirms 0, 3.9 keeps 0, and 3.95 confirms 2.
     */
    private void assertLevels(Consumer<Float> battery, float... volts) {
        recorder.events.clear();
        for (float v : volts) {
            battery.accept(v);
        }
        // The first reading sets the level at once; later a level needs two readings in a row.
        assertEquals(Arrays.asList("BACtrackBatteryLevel [1]", "BACtrackBatteryLevel [1]", "BACtrackBatteryLevel [0]",
                "BACtrackBatteryLevel [0]", "BACtrackBatteryLevel [2]"), recorder.events);
    }

    @Test
    public void batteryLevelMovesOnlyOnTwoReadingsInARow() {
        assertLevels(new MobileBreathalyzer(null, null, null, null, listener)::updateBatteryLevel,
                3.75f, 3.6f, 3.65f, 3.9f, 3.95f);
        assertLevels(new BreathalyzerMobileV2(null, null, null, null, listener)::updateBatteryLevel,
                3.75f, 3.6f, 3.65f, 3.9f, 3.95f);
        assertLevels(new VioBreathalyzer(null, null, null, null, listener)::updateBatteryLevel,
                3.75f, 3.6f, 3.65f, 3.9f, 3.95f);
        // C6/C8 voltages are on a lower scale but must give the same level sequence: 1.1, 0.9,
        // 0.95, 1.3, 1.4.
        assertLevels(new BreathalyzerC6C8Controller(null, null, null, null, listener)::updateBatteryLevel,
                1.1f, 0.9f, 0.95f, 1.3f, 1.4f);
        // The reportVoltage entry point must behave exactly like updateBatteryLevel.
        assertLevels(new BreathalyzerC6C8Controller(null, null, null, null, listener)::reportVoltage,
                1.1f, 0.9f, 0.95f, 1.3f, 1.4f);
    }

    @Test
    public void c6StatusCodesMapToErrorCodesAndUnknownUnitsAreDropped() {
        BreathalyzerC6C8Controller c6 = new BreathalyzerC6C8Controller(null, null, null, null, listener);
        // The first eight statuses map in order to the eight expected errors, with 0x0B and 0x0C
        // both giving 3. Status 0x0D adds no listener call.
        for (int status : new int[]{0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0E, 0x0F, 0x0D}) {
            c6.handleNotification(new byte[]{(byte) 0x80, (byte) status, 0});
        }
        // This unit message must be dropped, and status 6 below must add nothing either.
        c6.handleNotification(new byte[]{(byte) 0x85, 0, 9, 13});
        c6.handleNotification(new byte[]{(byte) 0x80, 6, 0});
        assertEquals(Arrays.asList("BACtrackError [1]", "BACtrackError [2]", "BACtrackError [11]", "BACtrackError [4]",
                "BACtrackError [3]", "BACtrackError [3]", "BACtrackError [6]", "BACtrackError [10]"), recorder.events);
    }

    @Test
    public void vioStatusUpdatesArmAndCancelTheDisconnectWatchdog() {
        // The status byte is returned, and this update starts a watchdog that reports a disconnect
        // within six seconds.
        assertEquals(0x20, VioMessageCodec.handleStatusUpdate(new byte[]{(byte) 0x81, 0x20, 0, 0, 0}, listener));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(recorder.events.contains("BACtrackDisconnected"));

        recorder.events.clear();
        VioMessageCodec.handleStatusUpdate(new byte[]{(byte) 0x81, 0, 0, 0, 0}, listener);
        VioMessageCodec.handleStatusUpdate(new byte[]{(byte) 0x81, 1, 8, 0, 0}, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Even after twelve seconds no BACtrackDisconnected appears, so these updates leave no
        // watchdog pending.
        assertEquals(Arrays.asList("notifyReset", "BACtrackCountdown [3]", "notifyCalibrated"), recorder.events);
    }

    @Test
    public void mobilePacketsNeedOneMarkerAndShortStatusKeepsTheUseCount() {
        MobileMessageHandler handler = new MobileMessageHandler();
        // This packet carries the start marker, a countdown of 4 at offset 5, and use-count bytes
        // 0x01 0x2C, which read big-endian as 300.
        handler.handlePacket(new byte[]{0x02, (byte) 0x81, 1, 0, 0, 4, 0x01, 0x2C, 0x00}, listener, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        // This packet has no start marker but ends with 0xE0, so one marker is enough to accept
        // it.
        handler.handlePacket(new byte[]{0x00, (byte) 0x81, 1, 0, 0, 2, (byte) 0xE0}, listener, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        // This packet has neither marker, so it adds no countdown.
        handler.handlePacket(new byte[]{0x00, (byte) 0x81, 1, 0, 0, 1, 0x00}, listener, BACTrackDeviceType.BACTrackDeviceType_MOBILEV2);
        assertEquals(Arrays.asList("BACtrackCountdown [4]", "BACtrackCountdown [2]"), recorder.events);
        // The shorter second packet has no use-count bytes and keeps 300 rather than resetting it.
        assertEquals(300, handler.getUseCount());
    }
}
