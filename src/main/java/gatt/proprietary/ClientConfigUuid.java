/*
 * Holds the client characteristic configuration descriptor UUID, short code 2902, for this
 * package.
 */
package gatt.proprietary;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

public
class ClientConfigUuid
{
  final public static UUID clientConfigDescriptorUuid = UUID.fromString(HexUtils.formatString("2902"));
}
