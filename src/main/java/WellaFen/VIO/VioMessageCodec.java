/*
 * Wraps command bodies in marked, length-prefixed frames with an XOR checksum, and turns incoming
 * length-prefixed packets into BACtrackDeviceListener callbacks. Incoming data is checked by
 * isValidFrame. dispatchMessage then strips the length and checksum and routes status, error and
 * parameter bodies by their command byte. Status updates also drive a disconnect watchdog on one
 * main-thread Handler that all calls share.
 */
package WellaFen.VIO;

import WellaFen.API.BACtrackDeviceListener;
import WellaFen.Constants.ControlBytes;
import WellaFen.Utilities.HexUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ble.uuids.StatusCodes;

import java.nio.ByteBuffer;
import java.util.Arrays;

public
class VioMessageCodec
{
  private static final String LOG_TAG = "Messaging_VIO";
  static Handler mainHandler = null;

  // Frame layout: 0x10 0x02, body length, body, checksum, 0x10 0x17
  public static
  byte[] buildFrame(byte[] bytes)
  {
    // Always 20 bytes and returned whole, so bytes after the end marker are zero; a body over 14
    // bytes makes put throw BufferOverflowException. Body {0x75} gets length 1 and checksum 0x74.
    var buffer = ByteBuffer.wrap(new byte[20]);
    buffer.put(StatusCodes.frameMarker);
    buffer.put(StatusCodes.frameStart);
    buffer.put((byte)bytes.length);
    buffer.put(bytes);
    buffer.put(checksum(bytes));
    buffer.put(StatusCodes.frameMarker);
    buffer.put(StatusCodes.frameEnd);
    return buffer.array();
  }

  private static
  byte checksum(byte[] arr)
  {
    // Seeded with the length, so an empty array gives 0; {0x83, 0x01} gives 0x02 ^ 0x83 ^ 0x01 =
    // 0x80.
    byte cs = (byte)arr.length;
    for(var b : arr)
      cs ^= b;
    return cs;
  }

  private static
  byte[] extractBody(byte[] dataArr)
  {
    // Input is length byte, body, checksum byte; only inputs over three bytes yield a body, and
    // shorter ones give an empty array.
    var body = new byte[0];
    if(dataArr.length > 3)
      body = Arrays.copyOfRange(dataArr, 1, dataArr.length - 1);
    return body;
  }

  public static
  boolean isValidFrame(byte[] body)
  {
    var bodyBytes = extractBody(body);

    // A non-empty body means the input has more than three bytes, which keeps the reads of body[0]
    // and the last byte below in range.
    if(bodyBytes.length == 0)
    {
      Log.d(LOG_TAG, String.format("Invalid body length! %d", bodyBytes.length));
      return false;
    }

    if(bodyBytes.length != body[0])
    {
      Log.d(LOG_TAG, String.format("Body length mismatch! %d, %d", bodyBytes.length, body[0]));
      return false;
    }

    // Example: {0x02, 0x83, 0x01, 0x80} passes, since body length 2 and checksum 0x80 both match.
    if(checksum(bodyBytes) != body[body.length - 1])
    {
      Log.d(LOG_TAG, String.format("Invalid checksum! %d", body[body.length - 1]));
      return false;
    }
    return true;
  }

  public static
  Handler getMainHandler()
  {
    if(mainHandler == null)
    {
      Log.d(LOG_TAG, "creating new handler");
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  public static
  byte handleStatusUpdate(byte[] bodyBytes, BACtrackDeviceListener listener)
  {
    assert bodyBytes.length == 5;
    // The high nibble is the returned group and the low nibble the code: 0x23 gives group 0x20 and
    // code 3, and codes 6 to 15 fall to default.
    byte statusGroup = (byte)(bodyBytes[1] & 240);
    byte statusCode = (byte)(bodyBytes[1] & 15);
    byte rawStatusCounter = bodyBytes[2];
    var powerLevelArr = Arrays.copyOfRange(bodyBytes, 3, 5);
    var handler = getMainHandler();
    var disconnectCheckRunnable = new Runnable()
    {
      @Override
      public
      void run()
      {
        Log.d(LOG_TAG, "bactrack status update not received in too long, setting as disconnected");
        listener.BACtrackDisconnected();
      }
    };
    // Watchdog: code 0 arms a 5 s disconnect check, 3 and 4 re-arm a 10 s one, 1 and 5 cancel it,
    // and 2 leaves it; removeCallbacksAndMessages(null) clears everything on the shared handler.
    switch(statusCode)
    {
      case 0:
      {
        Log.d(LOG_TAG, "Status update!");
        handler.removeCallbacksAndMessages(null);
        listener.notifyReset();
        handler.postDelayed(disconnectCheckRunnable, 5000);
        break;
      }

      case 2:
      {
        listener.BACtrackStart();
        listener.notifyCalibrated();
        break;
      }

      case 1:
      {
        // Integer division: raw 8 shows 3, raw 2 shows 1, raw 0 shows 0.
        int displayCounter = (rawStatusCounter + 1) / 3;
        handler.removeCallbacksAndMessages(null);
        listener.BACtrackCountdown(displayCounter);
        listener.notifyCalibrated();
        break;
      }

      case 3:
      {
        listener.BACtrackBlow(0f);
        listener.notifyCalibrated();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(disconnectCheckRunnable, 10000);
        break;
      }

      case 4:
      {
        listener.BACtrackAnalyzing();
        listener.notifyCalibrated();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(disconnectCheckRunnable, 10000);
        break;
      }

      case 5:
      {
        handler.removeCallbacksAndMessages(null);
        listener.BACtrackAnalyzing();
        // Bytes 3 and 4 are little-endian: 0xF4, 0x01 gives 500, reported as 0.05.
        int rawBac  = ((powerLevelArr[1] & 0xFF)) * 256 + ((powerLevelArr[0] & 0xFF));
        float finalBac = rawBac / 10000f;
        listener.BACtrackResults(finalBac);
        listener.notifyCalibrated();
        handler.removeCallbacksAndMessages(null);
        break;
      }

      default:
        Log.e(LOG_TAG, "Unknown status response!");
    }
    return statusGroup;
  }

  public static
  void handleParameterMessage(byte[] bodyBytes, BACtrackDeviceListener listener)
  {
    assert bodyBytes.length > 3;
    byte statusGroup = bodyBytes[1];
    byte link = bodyBytes[2];
    switch(statusGroup)
    {
      case 16:
        listener.setSensorState(bodyBytes[3]);
        break;
      case 1:
        // Big-endian, unlike the BAC value: 0x01, 0x2C gives 300.
        int num = (bodyBytes[3] & 0xFF) * 256 + (bodyBytes[4] & 0xFF);
        listener.BACtrackUseCount(num);
        break;
      default:
        break;
    }
  }

  public static byte dispatchMessage(byte[] dataArr, BACtrackDeviceListener listener)
  {
    // 15 is returned for non-status messages; status groups are multiples of 16, so it never
    // collides with one.
    byte group = 15;
    var bodyBytes = extractBody(dataArr);
    // Expects input that isValidFrame accepted; a body left empty makes this index throw
    // ArrayIndexOutOfBoundsException.
    var commandByte = bodyBytes[0];


    Log.d(LOG_TAG, String.format("doCallbacksForMessageData Body: %s", HexUtils.toSpacedHexString(bodyBytes)));

    switch(commandByte)
    {
      // -125 is 0x83 as a signed byte.
      case ControlBytes.MSG_STATUS:
        group = handleStatusUpdate(bodyBytes, listener);
        break;
      case ControlBytes.MSG_ERROR:
        listener.BACtrackError(bodyBytes[1]);
        break;
      case -125:
        handleParameterMessage(bodyBytes, listener);
        break;
      default:
        Log.d(LOG_TAG, String.format("Unknown message command: %s", HexUtils.toSpacedHexString(bodyBytes)));
    }
    return group;
  }


}
