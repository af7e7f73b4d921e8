/*
 * Two full 128-bit service UUIDs, both with FFF0 in their first group but on different bases, plus
 * device information (180A) via HexUtils.formatString.
 */
package gatt.profile;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

public
class ServiceUuids
{
  final public static UUID primaryServiceUuid = UUID.fromString("d12eFFF0-1243-47a9-952c-f962382d49bb");
  final public static UUID secondaryServiceUuid = UUID.fromString("862BFFF0-7D59-4359-8B59-A96DB28BC679");
  final public static UUID deviceInfoServiceUuid = UUID.fromString(HexUtils.formatString("180A"));

}
