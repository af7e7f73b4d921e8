/*
 * Characteristic UUIDs: serial number (2A25) and firmware revision (2A26) from standard short
 * codes, three FFxx short codes, and one full 128-bit value sharing secondaryServiceUuid's base in
 * ServiceUuids, with FFF1 in place of FFF0.
 */
package gatt.profile;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

public
class DeviceInfoUuids
{
  final public static UUID firmwareRevisionUuid = UUID.fromString(HexUtils.formatString("2A26"));
  public final static UUID customCharacteristicUuid = UUID
    .fromString("862BFFF1-7D59-4359-8B59-A96DB28BC679");
  final public static UUID serialNumberUuid = UUID.fromString(HexUtils.formatString("2A25"));
  final public static UUID characteristicFFFE = UUID.fromString(HexUtils.formatString("FFFE"));
  final public static UUID characteristicFFFC = UUID.fromString(HexUtils.formatString("FFFC"));
  final public static UUID characteristicFFF9 = UUID.fromString(HexUtils.formatString("FFF9"));
}
