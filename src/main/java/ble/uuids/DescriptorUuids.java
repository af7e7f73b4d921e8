/*
 * Holds the client configuration descriptor UUID, parsed once at class initialization.
 */
package ble.uuids;

import WellaFen.Utilities.HexUtils;
import java.util.UUID;

public class DescriptorUuids{
    public static final UUID clientConfigDescriptorUuid = UUID.fromString(HexUtils.formatString("2902"));
}
