/*
 * Holds characteristic UUIDs as static constants, each built from a four-hex-digit code passed
 * through HexUtils.formatString and parsed by UUID.fromString, which throws when the class loads
 * if the result is not a valid UUID string.
 */
package WellaFen.Constants;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

/**
 * These are characteristic key constants
 */

public class Characteristics {

    public static final UUID FIRMWARE_VERSION = UUID.fromString(HexUtils.formatString("2A26"));

    /**
     * Receive and transmit are separate characteristics, with codes FFA2 and FFA1.
     */
    public static final UUID SERIAL_RX = UUID.fromString(HexUtils.formatString("FFA2"));
    public static final UUID SERIAL_TX = UUID.fromString(HexUtils.formatString("FFA1"));

    public static final UUID RESET_DEVICE = UUID.fromString(HexUtils.formatString("FFFB"));
    public static final UUID TRANSMIT_POWER = UUID.fromString(HexUtils.formatString("FFFE"));
    public static final UUID CALIBRATION = UUID.fromString(HexUtils.formatString("FFFC"));
    public static final UUID PROTECTION = UUID.fromString(HexUtils.formatString("FFF9"));

    public static final UUID LED_ONE = UUID.fromString(HexUtils.formatString("FFF6"));
    public static final UUID LED_TWO = UUID.fromString(HexUtils.formatString("FFF7"));
    public static final UUID LED_PULSE = UUID.fromString(HexUtils.formatString("FFF8"));

    public static final UUID BATTERY_VOLTAGE = UUID.fromString(HexUtils.formatString("2A19"));
}
