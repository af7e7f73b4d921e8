/*
 * Two raw command byte arrays; gatt.proprietary.RawCommands holds identical values.
 */
package gatt.legacy;

public
class RawCommands
{
  public final static byte[] rawCommandA = {0x75};
  public final static byte[] startCountdown = {0x72, 0x03};

}
