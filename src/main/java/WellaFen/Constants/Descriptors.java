/*
 * Holds the descriptor UUID built from code 2902 the same way as the characteristic UUIDs.
 */
package WellaFen.Constants;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

/**
 * These are descriptor key constants
 */

public class Descriptors {
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString(HexUtils.formatString("2902"));
}
