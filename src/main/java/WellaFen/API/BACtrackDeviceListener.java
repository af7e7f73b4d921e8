/*
 * Declares one listener for breathalyzer events, packet-level hooks and Skyn data; none of its
 * methods has a default body, so an implementer must define every one. Its Skyn block mirrors
 * BACtrackCommandSink: six methods share names and signatures, and three take the same parameter
 * types under other names. A class implementing both interfaces therefore satisfies each of those
 * six with a single method.
 */
package WellaFen.API;

import WellaFen.API.WellaFen.BACtrackDevice;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.BACtrackUnit;
import WellaFen.Skyn.SkynRecords;

/**
 * This does not extend WellaFenCallbacks. It repeats those events and adds packet-level and
 * Skyn hooks, so an object implementing one interface is not usable as the other.
 */
public interface BACtrackDeviceListener {
    void WellaFenKeyDeclined(String errorMessage);

    void WellaFenKeyAuthorized();

    void BACtrackConnected(BACTrackDeviceType type);

    void BACtrackDidConnect(String message);

    void BACtrackDisconnected();


    void notifyReady();

    void BACtrackConnectionTimeout();

    void notifyStopped();

    void BACtrackFoundBreathalyzer(BACtrackDevice device);

    void notifyReset();

    void notifyCalibrated();


    void BACtrackCountdown(int count);

    void BACtrackStart();

    void BACtrackBlow(float progress);

    void BACtrackAnalyzing();

    void BACtrackResults(float measuredBac);

    void BACtrackFirmwareVersion(String version);

    void BACtrackSerial(String serial);

    void BACtrackUseCount(int useCount);

    void setSensorState(byte battery);

    /**
     * WellaFenCallbacks also declares BACtrackBatteryVoltage(float), but this interface does not,
     * so voltage has no callback here.
     */
    void BACtrackBatteryLevel(int level);

    void setMode(byte transmitPower);

    void writePacket(byte[] calibrationResults);

    void handleResponse(byte[] protectionBits);

    void BACtrackError(int errorCode);

    void BACtrackUnits(BACtrackUnit unit);

    void notifyClosed();


    /*
    **************** Methods for SKYN
     */

    public void setDataListener(SkynRecords.SkynDataDump listener);
    public void setSkynStatus(SkynRecords.SamplePoint status);
    public void scheduleAt(long timestamp, int sampleRate);
    public void setEnabled(boolean finished);
    public void setDelay(long totalRecords);
    public void setTimeout(long progress);
    /**
     * This has the same name and signature as BACtrackCommandSink.sendPacket, so one method in a
     * class implementing both serves both interfaces.
     */
    public void sendPacket(byte[] packet);
    public void setSkynSettings(SkynRecords.EventRecord settings);
    public void setLevel(int batteryCharge);

}
