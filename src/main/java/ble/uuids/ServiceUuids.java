/*
 * Static Bluetooth LE service UUIDs: two come from short hex identifiers via
 * HexUtils.formatString, and one is a full vendor UUID.
 */
package ble.uuids;

import WellaFen.Utilities.HexUtils;
import java.util.UUID;

public class ServiceUuids
{
    public static final UUID deviceInfoServiceUuid = UUID.fromString(HexUtils.formatString("180A"));
    public static final UUID batteryServiceUuid = UUID.fromString(HexUtils.formatString("180F"));
    public static final UUID vendorServiceUuid = UUID.fromString("CD06FD00-4AFF-11E3-8F96-0800200C9A66");
}
