package WellaFen.Constants;

/**
 * These are the units a breathalyzer can report in. The ordinal is the byte a C6/C8 writes and
 * reports for its unit; the ordinals without a known unit are named by their index.
 */

public enum BACtrackUnit {
    BACtrackUnit_bac,
    BACtrackUnit_mgL,
    BACtrackUnit_2,
    BACtrackUnit_3,
    BACtrackUnit_permille,
    BACtrackUnit_5,
    BACtrackUnit_6,
    BACtrackUnit_7,
    BACtrackUnit_8,
    BACtrackUnit_9,
    BACtrackUnit_10,
    BACtrackUnit_permilleByMass,
    BACtrackUnit_mg
}
