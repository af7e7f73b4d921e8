/*
 * Checks, under Robolectric, that the Skyn event-record self-test runs and that
 * runTestsOnlyInDebug fails with an AssertionError in this test build, then pins the conversion
 * helpers to fixed results for a two-point calibration and for alcohol and temperature counts
 * under different firmware versions.
 */
package WellaFen.Skyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkynTest {

    @Test
    public void eventRecordSelfTestPassesAndRefusesOutsideDebug() {
        SkynTestCallbacks callbacks = new SkynTestCallbacks();
        callbacks.runEventRecordTest();
        // The method reference lets assertThrows make the call itself and pass only if it throws
        // AssertionError.
        assertThrows(AssertionError.class, callbacks::runTestsOnlyInDebug);
    }

    @Test
    public void conversionsFollowCalibrationAndFirmwareVersion() {
        SkynRecords.CalibrationInfo calibration = new SkynRecords.CalibrationInfo();
        calibration.lowPoint = 100;
        calibration.concentrationLow = 0.0;
        calibration.highPoint = 200;
        calibration.concentrationHigh = 0.001;
        // 150 lies halfway between lowPoint 100 and highPoint 200, while 50 lies below lowPoint
        // and must give exactly 0, hence the zero tolerance on the next line.
        assertEquals(500, SkynConversions.convertWithCalibration(150, calibration), 1e-6);
        assertEquals(0, SkynConversions.convertWithCalibration(50, calibration), 0);

        // The same raw 1000 must give 64 with version 2 but 1 with version 3, so the version alone
        // changes the result.
        assertEquals(64, SkynConversions.convertAlcohol(1000, 2), 1e-9);
        assertEquals(1, SkynConversions.convertAlcohol(1000, 3), 1e-9);

        assertEquals(95.16, SkynConversions.convertTemperature(2048, 3), 0.01);
        assertEquals(31.20, SkynConversions.convertTemperature(32768, 4), 0.01);
    }
}
