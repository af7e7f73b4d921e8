/*
 * Service UUIDs: two full 128-bit values numbered 1001 and 0001, one below the 1002/1003 and
 * 0002/0003 characteristics, and three from short codes: device information, FFF0 and battery.
 */
package gatt.proprietary;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

public
class ProprietaryServiceUuids
{

  /**
   * These share their base with ProprietaryCharacteristicUuids.
   */
  public final static UUID proprietaryService1001 =
    UUID.fromString("3CAA1001-0060-4787-9DA2-533C53B399A0");
  public final static UUID proprietaryService0001 =
    UUID.fromString("3CAA0001-0060-4787-9DA2-533C53B399A0");
  final public static UUID deviceInfoServiceUuid = UUID.fromString(HexUtils.formatString("180A"));
  final public static UUID serviceFFF0 = UUID.fromString(HexUtils.formatString("FFF0"));
  final public static UUID batteryServiceUuid = UUID.fromString(HexUtils.formatString("180F"));
}
