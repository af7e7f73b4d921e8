package gatt.profile;

public
class OpcodeValues
{
  /**
   * Status codes in byte 1 of a C6/C8 status notification. 0x0B and 0x0C both report the
   * temperature error, so they are told apart by their value; declaration order has no meaning.
   */
  public static final byte timeOutStatus = 7;
  public static final byte blowErrorStatus = 8;
  public static final byte unknownErrorStatus = 9;
  public static final byte lowBatteryStatus = 10;
  public static final byte outOfTemperatureStatus0B = 11;
  public static final byte outOfTemperatureStatus0C = 12;
  public static final byte notCalibratedStatus = 14;
  public static final byte maxBacExceededStatus = 15;
  public static final byte blowNowStatus = 2;
}
