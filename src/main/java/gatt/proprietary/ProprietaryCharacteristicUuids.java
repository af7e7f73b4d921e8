/*
 * Characteristic UUIDs: firmware revision (2A26), battery level (2A19) and serial number (2A25)
 * from standard short codes, and four full values on one shared base that differ only in the first
 * group's last four digits.
 */
package gatt.proprietary;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

public
class ProprietaryCharacteristicUuids
{
  final public static UUID firmwareRevisionUuid = UUID.fromString(HexUtils.formatString("2A26"));
  final public static UUID batteryLevelUuid = UUID.fromString(HexUtils.formatString("2A19"));
  final public static UUID serialNumberUuid = UUID.fromString(HexUtils.formatString("2A25"));

  /**
   * Lowercase hex here and uppercase in ProprietaryServiceUuids still give equal UUIDs, since
   * UUID.fromString parses hex regardless of case.
   */
  public final static UUID proprietaryCharacteristic1002 =
    UUID.fromString("3caa1002-0060-4787-9da2-533c53b399a0");
  public final static UUID proprietaryCharacteristic1003 =
    UUID.fromString("3caa1003-0060-4787-9da2-533c53b399a0");
  public final static UUID proprietaryCharacteristic0002 =
    UUID.fromString("3caa0002-0060-4787-9da2-533c53b399a0");
  public final static UUID proprietaryCharacteristic0003 =
    UUID.fromString("3caa0003-0060-4787-9da2-533c53b399a0");
}
