/*
 * Holds the UUID for short code 2902, the standard client characteristic configuration descriptor.
 */
package gatt.extended;

import WellaFen.Utilities.HexUtils;

import java.util.UUID;

public
class ClientConfigUuid
{
  final public static UUID clientConfigDescriptorUuid = UUID.fromString(HexUtils.formatString("2902"));
}
