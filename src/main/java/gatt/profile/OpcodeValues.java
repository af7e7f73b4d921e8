package gatt.profile;

public
class OpcodeValues
{
  /**
   * Each name carries its own value; declaration order has no meaning.
   */
  public static final byte opcode7 = 7;
  public static final byte opcode8 = 8;
  public static final byte opcode9 = 9;
  public static final byte opcode10 = 10;
  public static final byte opcode11 = 11;
  public static final byte opcode12 = 12;
  public static final byte opcode14 = 14;
  public static final byte opcode15 = 15;
  public static final byte opcode2 = 2;
}
