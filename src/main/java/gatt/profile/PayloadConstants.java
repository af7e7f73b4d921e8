/*
 * Fixed byte payloads for use count, countdown start, battery voltage and units requests, plus the
 * two single bytes the units request is made of.
 */
package gatt.profile;

public
class PayloadConstants
{
  public final static byte[] requestUseCount = {5, 10};
  public final static byte[] startCountdown = {0, 1};
  public final static byte[] requestBatteryVoltage = {8};
  public final static byte settingCommand = 6;
  public final static byte unitsSetting = 9;
  /**
   * Holds settingCommand followed by unitsSetting; keep them consistent.
   */
  public final static byte[] requestUnits = {6, 9};
}
