package gatt.profile;

public
class PayloadConstants
{
  public final static byte[] commandSequenceA = {5, 10};
  public final static byte[] commandSequenceB = {0, 1};
  public final static byte[] commandSequenceC = {8};
  public final static byte commandByte6 = 6;
  public final static byte commandByte9 = 9;
  /**
   * Holds commandByte6 followed by commandByte9; keep them consistent.
   */
  public final static byte[] commandSequenceD = {6, 9};
}
