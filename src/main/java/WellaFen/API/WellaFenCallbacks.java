/*
 * Declares the public event callbacks for key checks, connection, discovery, breath-test steps,
 * device info, battery and errors. Every method returns void and has no default body, so an
 * implementer must define all nineteen.
 */
package WellaFen.API;

import WellaFen.API.WellaFen.BACtrackDevice;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.BACtrackUnit;

/**
 * Please implement the following callbacks in your own class to activate!
 */
public interface WellaFenCallbacks {

    void WellaFenKeyDeclined(String errorMessage);

    void WellaFenKeyAuthorized();

    void BACtrackConnected(BACTrackDeviceType type);

    void BACtrackDidConnect(String message);

    void BACtrackDisconnected();

    void BACtrackConnectionTimeout();

    void BACtrackFoundBreathalyzer(BACtrackDevice device);


    void BACtrackCountdown(int count);

    void BACtrackStart();

    void BACtrackBlow(float progress);

    void BACtrackAnalyzing();

    void BACtrackResults(float measuredBac);

    void BACtrackFirmwareVersion(String version);

    void BACtrackSerial(String serial);

    void BACtrackUseCount(int useCount);

    /**
     * This is the only method here with no counterpart in BACtrackDeviceListener.
     */
    void BACtrackBatteryVoltage(float voltage);

    void BACtrackBatteryLevel(int level);

    void BACtrackError(int errorCode);

    void BACtrackUnits(BACtrackUnit unit);


}
