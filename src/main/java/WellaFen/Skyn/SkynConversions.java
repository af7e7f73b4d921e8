/*
 * Static helpers that turn raw 16-bit counts from Skyn sample entries into calibrated values,
 * choosing each formula by the firmware major version the caller passes in.
 */
package WellaFen.Skyn;

import WellaFen.Skyn.SkynRecords.CalibrationInfo;

public class SkynConversions {
    public static double convertWithCalibration(int value, CalibrationInfo calibration) {
        // Line through both calibration points: counts 100 and 1100 at 0.0 and 0.1 give m 0.0001
        // and b -0.01, so 600 maps to 0.05, times 1000000 is 50000; negative results clamp to 0.
        final double m = (calibration.concentrationHigh - calibration.concentrationLow) / (calibration.highPoint - calibration.lowPoint);
        final double b = calibration.concentrationHigh - calibration.highPoint * m;
        return Math.max((value * m + b), 0) * 1000000;
    }

    public static double convertAlcohol(int value, int version) {
        if (version < 3) return value * 0.064;
        return value * 0.001;
    }

    public static double convertTemperature(int value, int version) {
        if (version < 4) {
            final double millivolts = value * 1000.0 * 0.6 / 2048.0;
            final double temp = millivolts * -7.857923e-6 * millivolts + millivolts * -0.1777501 + 204.6398;
            return temp;
        } else {
            double v = value;
            // For example, 21845 gives r = (3 - 1) * 75000 = 150000; the reciprocal of the cubic
            // in ln r is kelvin, less 273.15.
            double r = (65535.0 / v - 1) * 75000;
            double t = 1.0 / (Math.log(r) * 0.00021976186 + 0.000807443675 + Math.pow(Math.log(r), 2.0) * -1.23602784e-6 + Math.pow(Math.log(r), 3.0) * 1.18151526e-7) - 273.15;
            return t;
        }
    }
}
