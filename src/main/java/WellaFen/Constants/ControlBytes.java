/*
 * Holds the byte constants for serial framing, message types, test status values and a
 * reset-timeout payload.
 */
package WellaFen.Constants;

/**
 * This class contains all the BLE control bytes as used by the breathalyzer.
 */

public class ControlBytes {
    /**
     * The casts wrap values above 127 into a signed byte, so 224 is stored as -32; compare
     * received bytes against these constants, not int literals.
     */
    public static final byte SERIAL_START_OF_MSG = (byte) 2;
    public static final byte SERIAL_END_OF_MSG = (byte) 224;
    public static final byte MSG_ACK = (byte) 160; //-96
    public static final byte MSG_STATUS = (byte) 129; //-127
    public static final byte MSG_ERROR = (byte) 130; //-126
    public static final byte MSG_USE_COUNT = (byte) 133; //-123
    public static final byte STATUS_COUNTDOWN = 0x01;
    public static final byte STATUS_BLOW_NOW = 0x02;
    public static final byte STATUS_KEEP_BLOWING = 0x03;
    public static final byte STATUS_ANALYZING = 0x04;
    public static final byte STATUS_FINISHED = 0x05;
    public static final byte[] CMD_RESET_TIMEOUT = {0x01};
}
