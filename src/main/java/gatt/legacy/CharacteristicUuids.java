/*
 * Characteristic UUIDs, each built at class initialization by passing a four-digit short code
 * through HexUtils.formatString and parsing it with UUID.fromString, so a string that
 * UUID.fromString rejects makes class initialization fail. Two are standard Bluetooth codes:
 * firmware revision (2A26) and battery level (2A19).
 */
package gatt.legacy;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

public
class CharacteristicUuids
{
  final public static UUID firmwareRevisionUuid = UUID.fromString(HexUtils.formatString("2A26"));
  /**
   * The FFxx codes fall in two ranges, FFA1–FFA2 and FFF1–FFFF, beside the FFA0 and FFF0 services
   * in GattServiceUuids.
   */
  final public static UUID characteristicFFF1 = UUID.fromString(HexUtils.formatString("FFF1"));
  final public static UUID characteristicFFA2 = UUID.fromString(HexUtils.formatString("FFA2"));
  final public static UUID characteristicFFA1 = UUID.fromString(HexUtils.formatString("FFA1"));
  final public static UUID characteristicFFFB = UUID.fromString(HexUtils.formatString("FFFB"));
  final public static UUID characteristicFFFE = UUID.fromString(HexUtils.formatString("FFFE"));
  final public static UUID characteristicFFFC = UUID.fromString(HexUtils.formatString("FFFC"));
  final public static UUID characteristicFFF9 = UUID.fromString(HexUtils.formatString("FFF9"));
  final public static UUID characteristicFFFF = UUID.fromString(HexUtils.formatString("FFFF"));
  final public static UUID characteristicFFF6 = UUID.fromString(HexUtils.formatString("FFF6"));
  final public static UUID characteristicFFF7 = UUID.fromString(HexUtils.formatString("FFF7"));
  final public static UUID characteristicFFF8 = UUID.fromString(HexUtils.formatString("FFF8"));
  final public static UUID batteryLevelUuid = UUID.fromString(HexUtils.formatString("2A19"));
}
