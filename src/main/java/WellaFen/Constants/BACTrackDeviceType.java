package WellaFen.Constants;

/**
 * These are device type constants
 */

public enum BACTrackDeviceType {
    //List all the devices here
    BACTrackDeviceType_VIO,
    BACTrackDeviceType_MOBILE,
    BACTrackDeviceType_C6,
    BACTrackDeviceType_C8,
    BACTrackDeviceType_MOBILEV2,
    BACTrackDeviceType_SKYN,
    /**
     * UNKNOWN is the fallback type. Both name methods return its text through their default
     * branch.
     */
    BACTrackDeviceType_UNKNOWN;

    /**
     * This method will return the RAW device advertisement name for the device type
     * @return The raw device advertisement name
     */
    public String getRawDeviceName(){
        // Raw names are the lower-case advertised names. A new enum value without a case here
        // reads as "device-type-unknown".
        switch (this){
            case BACTrackDeviceType_C6:
                return "bactrack-c6";
            case BACTrackDeviceType_C8:
                return "bactrack-c8";
            case BACTrackDeviceType_MOBILE:
                return "bactrack-mobile-v1";
            case BACTrackDeviceType_MOBILEV2:
                return "bactrack-mobile-v2";
            case BACTrackDeviceType_SKYN:
                return "bactrack-skyn";
            case BACTrackDeviceType_VIO:
                return "bactrack-vio";
            default:
                return "device-type-unknown";
        }
    }
    /**
     * This method will return a presentable name for the device type
     * @return the device name for the type of breathalyzer connected
     */
    public String getDisplayName(){
        // Display names equal the raw names except for two. MOBILE adds a deprecation warning
        // after a blank line, and UNKNOWN shows as plain "unknown".
        switch (this){
            case BACTrackDeviceType_C6:
                return "bactrack-c6";
            case BACTrackDeviceType_C8:
                return "bactrack-c8";
            case BACTrackDeviceType_MOBILE:
                return "bactrack-mobile-v1\n\nWarning: Breathalyzer deprecated";
            case BACTrackDeviceType_MOBILEV2:
                return "bactrack-mobile-v2";
            case BACTrackDeviceType_SKYN:
                return "bactrack-skyn";
            case BACTrackDeviceType_VIO:
                return "bactrack-vio";
            default:
                return "unknown";
        }
    }
}
