/*
 * Collects characteristic UUIDs: serial number, firmware revision, hardware revision and battery
 * level from standard Bluetooth short codes through HexUtils.formatString, and two full 128-bit
 * values.
 */
package gatt.extended;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

public
class ExtendedCharacteristicUuids
{
  final public static UUID serialNumberUuid = UUID.fromString(HexUtils.formatString("2A25"));
  final public static UUID firmwareRevisionUuid = UUID.fromString(HexUtils.formatString("2A26"));
  final public static UUID hardwareRevisionUuid = UUID.fromString(HexUtils.formatString("2A27"));
  final public static UUID batteryLevelUuid = UUID.fromString(HexUtils.formatString("2A19"));
  /**
   * Also declared with the same string in ExtendedServiceUuids as extendedService0002, so both
   * compare equal.
   */
  public final static UUID extendedCharacteristic0002 =
    UUID.fromString("e8f90002-0708-430d-93c2-37a17a6191fc");
  /**
   * Same base as extendedCharacteristic0002; only the first group ends in 0003 instead.
   */
  public final static UUID extendedCharacteristic0003 =
    UUID.fromString("e8f90003-0708-430d-93c2-37a17a6191fc");
}
