package WellaFen.Mobile;

import WellaFen.API.BACtrackDeviceListener;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.ControlBytes;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/*
Class for handling messages from the device
It is used to parse incoming packets and sort
them into the particular mode
 */
public class MobileMessageHandler {

    private static final String LOG_TAG = "Messaging_Mobile";

    private volatile boolean blowAborted = false;
    private int useCount = -1;

    /**
     * The method would build an array of bytes
     * to be sent to the remote device
     *
     * @param command - command to be sent
     * @return - array of bytes
     */
    public static byte[] buildPacket(byte[] command) {

        // Packets always have 20 bytes: 0x02, then the command, then 0xE0 right after it, with
        // zeros after that. The command may be at most 18 bytes, or ByteBuffer.put throws
        // BufferOverflowException. For example, a 3-byte command fills bytes 0 to 4.
        byte[] values = new byte[20];

        ByteBuffer packet = ByteBuffer.wrap(values);

        packet.put(ControlBytes.SERIAL_START_OF_MSG);
        packet.put(command);
        packet.put(ControlBytes.SERIAL_END_OF_MSG);

        // Returns the full backing array, so the length is always 20 whatever the command size.
        return packet.array();
    }

    /**
     * The method is used to convert
     * received packets into actual
     * BACTrackResults
     *
     * @param data       - array of bytes received
     * @param listener   - the device listener
     * @param deviceType - the type of breathalyzer
     */
    public void handlePacket(byte[] data, final BACtrackDeviceListener listener, final BACTrackDeviceType deviceType) {
        // A packet is rejected only when both the start and end bytes are wrong. If either marker
        // is present, the packet is parsed.
        if ((data[0] != ControlBytes.SERIAL_START_OF_MSG) && (data[data.length - 1] != ControlBytes.SERIAL_END_OF_MSG)) {
            Log.d(LOG_TAG, "ERROR: Received malformed packet (did not start with STX and end with EOT)");
        } else {
            // Strips the first and last byte, so copy[n] is data[n + 1]. copy[0] is the packet
            // type.
            byte[] copy = Arrays.copyOfRange(data, 1, data.length - 1);

            //command acknowledgement ignored
            if (copy[0] == ControlBytes.MSG_ACK) {
                Log.d(LOG_TAG, "Command acknowledged.");

                //status packet processing
            } else if (copy[0] == ControlBytes.MSG_STATUS) {

                //get use count
                try {
                    // The use count is big-endian in copy[5] and copy[6]. For example, 0x01 0x2C
                    // gives 256 + 44 = 300.
                    int high = (copy[5] & 0xFF) << 8;
                    int low = (copy[6] & 0xFF);
                    useCount = high + low;
                } catch (ArrayIndexOutOfBoundsException e) {
                    // A packet that is too short leaves the previous use count unchanged.
                    Log.d(LOG_TAG, "WARNING: Unable to get use count from packet (too short). Check device.");
                }

                // copy[1] selects the status. Values other than 1 to 5 are ignored.
                switch (copy[1]) {

                    //countdown to start
                    case ControlBytes.STATUS_COUNTDOWN:
                        listener.BACtrackCountdown(copy[4]);
                        break;

                    //start
                    case ControlBytes.STATUS_BLOW_NOW:
                        // Clears any abort left over from an earlier error, so the new blow timer
                        // is not cancelled on its first tick.
                        blowAborted = false;
                        listener.BACtrackStart();
                        break;

                    //blow
                    case ControlBytes.STATUS_KEEP_BLOWING:
                        if (deviceType == BACTrackDeviceType.BACTrackDeviceType_MOBILEV2) {
                            // For MOBILEV2, copy[4] is divided by 5, so 5 gives 1.0.
                            listener.BACtrackBlow(copy[4] / 5f);
                        } else {
                            final Timer blowTimer;
                            final long startTime;

                            //after the blow duration has passed, return blow = 0.
                            final long blowDuration;

                            // The MOBILE type uses 3700 ms. Every other type except MOBILEV2 uses
                            // 5500 ms.
                            blowDuration = deviceType == BACTrackDeviceType.BACTrackDeviceType_MOBILE ? 3700 : 5500;

                            blowTimer = new Timer("blowTimer");
                            startTime = System.currentTimeMillis();

                            // Starts at once and ticks every 100 ms on the timer's own thread.
                            // Listener calls here therefore come from that thread.
                            blowTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    //check if blow has been aborted e.g, due to an error
                                    if (!blowAborted) {
                                        //Check if we are within the blow time
                                        long elapsed = System.currentTimeMillis() - startTime;
                                        // The reported value falls linearly from 1 to 0. For
                                        // example, 1850 ms into 3700 ms reports 0.5.
                                        if (elapsed < blowDuration) {
                                            //scale the blow time from 1 to 0 over the full duration
                                            listener.BACtrackBlow(1 - ((float) elapsed / blowDuration));
                                        } else {
                                            listener.BACtrackBlow(0);
                                            blowTimer.cancel();
                                        }
                                    } else {
                                        // An error stops the timer at its next tick. Clearing the
                                        // flag here means the abort is used up by one running
                                        // timer.
                                        blowTimer.cancel();
                                        blowAborted = false;
                                    }

                                }
                            }, 0, 100);
                        }
                        break;

                    //analysing
                    case ControlBytes.STATUS_ANALYZING:
                        listener.BACtrackAnalyzing();
                        break;

                    //results
                    case ControlBytes.STATUS_FINISHED:

                        // BAC is the big-endian value in copy[2] and copy[3] divided by 10000. For
                        // example, 0x00 0x50 gives 80 / 10000 = 0.008.
                        int highValue = (copy[2] & 0xFF) * 256;
                        int lowValue = (copy[3] & 0xFF);
                        float bac = (highValue + lowValue) / 10000f;
                        listener.BACtrackResults(bac);
                        break;
                }

                //errors
            } else if (copy[0] == ControlBytes.MSG_ERROR) {
                listener.BACtrackError(copy[1]);
                // Setting this after an error makes any running blow timer cancel itself on its
                // next tick.
                blowAborted = true;
            }
        }
    }

    /**
     * Use count for latest event.
     *
     * @return use count, or -1 if none was received
     */
    public int getUseCount() {
        // Stays -1 until a status packet with at least 7 bytes after the start marker is handled.
        return useCount;
    }


}
