/*
 * Holds the error codes as byte constants numbered 1 through 11, hex 0x01 to 0x0B.
 */
package WellaFen.Constants;

/**
 * These are the possible error codes that the WellaFen may receive during testing
 */

public class Errors {
    /**
     * The modifier order differs across these lines but has no effect; every code is a
     * compile-time byte constant.
     */
    public final static byte ERROR_TIME_OUT = 0x01;
    public final static byte ERROR_BLOW_ERROR = 0x02;
    public final static byte ERROR_OUT_OF_TEMPERATURE = 0x03;
    public final static byte ERROR_LOW_BATTERY = 0x04;
    public final static byte ERROR_CALIBRATION_FAIL = 0x05;
    public final static byte ERROR_NOT_CALIBRATED = 0x06;
    public static final byte ERROR_COM_ERROR = 0x07;
    public static final byte ERROR_INFLOW_ERROR = 0x08;
    public static final byte ERROR_SOLENOID_ERROR = 0x09;
    public static final byte ERROR_MAX_BAC_EXCEEDED_ERROR = 0x0A;
    public static final byte ERROR_UNKNOWN_ERROR = 0x0B;
}
