package gatt.extended;

public
class EventCodes
{
  /**
   * The first byte of each packet a Skyn sends, by what the packet carries. Values above 0x7F are
   * negative as Java bytes, so compare against bytes, not ints.
   */
  public static final byte pingReplyPacket = (byte) 0x80;
  public static final byte batteryVoltagePacket = (byte) 0x82;
  public static final byte recordCountPacket = (byte) 0x93;
  public static final byte recordsPacket = (byte) 0x94;
  public static final byte streamedRecordsPacket = (byte) 0x97;
  public static final byte calibrationPacket = (byte) 0x85;
  public static final byte incrementCapPacket = (byte) 0x8b;
}
