package gatt.extended;

public
class OpcodeBytes
{
  /**
   * The command byte that starts each write to a Skyn. The last three, not sent by this code, are
   * named by the decimal value of their hex literal: 0xb is 11.
   */
  public static final byte pingCommand = 0x00;
  public static final byte setTimeCommand = 0x01;
  public static final byte resetCommand = 0x02;
  public static final byte stopStreamCommand = 0x13;
  public static final byte requestRecordsCommand = 0x14;
  public static final byte startCommand = 0x15;
  public static final byte stopCommand = 0x16;
  public static final byte setFlagCommand = 0x17;
  public static final byte setModeCommand = 0x05;
  public static final byte opcode7 = 0x07;
  public static final byte opcode12 = 0x0c;
  public static final byte opcode11 = 0xb;
}
