/*
 * Static Bluetooth LE characteristic UUIDs, parsed once when the class initializes.
 */
package ble.uuids;

import WellaFen.Utilities.HexUtils;
import java.util.UUID;

public class CharacteristicUuids
{
    /**
     * Short hex identifiers pass through HexUtils.formatString first, and UUID.fromString throws
     * if the result is malformed, which fails class initialization.
     */
    public static final UUID batteryLevelUuid = UUID.fromString(HexUtils.formatString("2A19"));
    public static final UUID firmwareRevisionUuid = UUID.fromString(HexUtils.formatString("2A26"));

    /**
     * Shares the base of ServiceUuids.vendorServiceUuid, differing only in the FD04 segment.
     */
    public static final UUID vendorCharacteristicUuid04 = UUID.fromString("CD06FD04-4AFF-11E3-8F96-0800200C9A66");
    public static final UUID vendorCharacteristicUuid03 = UUID.fromString("CD06FD03-4AFF-11E3-8F96-0800200C9A66");
}
