package gatt.extended;

public
class EventCodes
{
  /**
   * Names give the negated signed value: 0x82 is -126 as a Java byte. Compare against bytes, not
   * ints.
   */
  public static final byte eventCode128 = (byte) 0x80;
  public static final byte eventCode126 = (byte) 0x82;
  public static final byte eventCode109 = (byte) 0x93;
  public static final byte eventCode108 = (byte) 0x94;
  public static final byte eventCode105 = (byte) 0x97;
  public static final byte eventCode123 = (byte) 0x85;
  public static final byte eventCode117 = (byte) 0x8b;
}
