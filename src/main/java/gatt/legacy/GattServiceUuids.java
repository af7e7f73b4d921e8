/*
 * Service UUIDs built through HexUtils.formatString from short codes: FFF0 and FFA0, plus the
 * standard device information (180A) and battery (180F) services.
 */
package gatt.legacy;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

public
class GattServiceUuids
{
  final public static UUID serviceFFF0 = UUID.fromString(HexUtils.formatString("FFF0"));
  final public static UUID serviceFFA0 = UUID.fromString(HexUtils.formatString("FFA0"));
  final public static UUID deviceInfoServiceUuid = UUID.fromString(HexUtils.formatString("180A"));
  final public static UUID batteryServiceUuid = UUID.fromString(HexUtils.formatString("180F"));
}
