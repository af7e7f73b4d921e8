package gatt.extended;

public
class OpcodeBytes
{
  /**
   * Names give the decimal value of each hex literal: 0x13 is 19, 0xb is 11.
   */
  public static final byte opcode0 = 0x00;
  public static final byte opcode1 = 0x01;
  public static final byte opcode2 = 0x02;
  public static final byte opcode19 = 0x13;
  public static final byte opcode20 = 0x14;
  public static final byte opcode21 = 0x15;
  public static final byte opcode22 = 0x16;
  public static final byte opcode23 = 0x17;
  public static final byte opcode5 = 0x05;
  public static final byte opcode7 = 0x07;
  public static final byte opcode12 = 0x0c;
  public static final byte opcode11 = 0xb;
}
