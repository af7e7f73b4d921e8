/*
 * Collects service UUIDs: device information (180A) and battery (180F) built from standard short
 * codes, plus two full 128-bit values on the same base as ExtendedCharacteristicUuids.
 */
package gatt.extended;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

public
class ExtendedServiceUuids
{
  final public static UUID deviceInfoServiceUuid = UUID.fromString(HexUtils.formatString("180A"));
  final public static UUID batteryServiceUuid = UUID.fromString(HexUtils.formatString("180F"));
  /**
   * The 0002 entry repeats ExtendedCharacteristicUuids.extendedCharacteristic0002 exactly.
   */
  public final static UUID extendedService0001 =
    UUID.fromString("e8f90001-0708-430d-93c2-37a17a6191fc");
  public final static UUID extendedService0002 =
    UUID.fromString("e8f90002-0708-430d-93c2-37a17a6191fc");
}
