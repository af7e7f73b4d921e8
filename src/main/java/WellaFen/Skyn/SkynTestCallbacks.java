/*
 * Acts as a listener that checks what a simulated device reports. runEventRecordTest hands this
 * object to a SkynTestDevice and starts the simulation, and the few callbacks that carry checks
 * throw AssertionError when a value differs from what is expected. They expect a data dump of two
 * sensor records with two sample points each, a setDelay value of exactly 6 and setEnabled(true).
 * All other callbacks are empty and exist only to satisfy BACtrackDeviceListener.
 */
package WellaFen.Skyn;

import WellaFen.API.WellaFen;
import WellaFen.API.BACtrackDeviceListener;
import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.BACtrackUnit;

public class SkynTestCallbacks implements BACtrackDeviceListener {
    static final int DEFAULT_LIMIT = 20;

    /**
     * Always throws, so any caller fails at once.
     */
    public void runTestsOnlyInDebug() {
        throw new AssertionError("You can only run the tests as debug!");
    }

    public void runEventRecordTest() {
        // Builds a fresh test device for each run, with this object as its only non-null argument.
        SkynTestDevice td = new SkynTestDevice(null, null, null, null, this);
        td.runSimulation();
    }

    /**
     * The callbacks from here down to setDataListener have empty bodies.
     */
    @Override
    public void BACtrackDidConnect(String deviceName) {}
    @Override
    public void BACtrackDisconnected() {}
    @Override
    public void WellaFenKeyAuthorized() {}
    @Override
    public void WellaFenKeyDeclined(String message) {}

    @Override
    public void BACtrackConnected(BACTrackDeviceType device) {}
    @Override
    public void BACtrackFoundBreathalyzer(WellaFen.BACtrackDevice device) {}
    @Override
    public void BACtrackConnectionTimeout() {}

    @Override
    public void BACtrackFirmwareVersion(String version) {}
    @Override
    public void BACtrackSerial(String serialNumber) {}
    @Override
    public void BACtrackUseCount(int count) {}
    @Override
    public void BACtrackBatteryLevel(int level) {}

    @Override
    public void BACtrackResults(float results) {}
    @Override
    public void BACtrackAnalyzing() {}
    @Override
    public void BACtrackCountdown(int count) {}
    @Override
    public void BACtrackStart() {}
    @Override
    public void BACtrackBlow(float progress) {}
    @Override
    public void BACtrackUnits(BACtrackUnit units) {}
    @Override
    public void BACtrackError(int error) {}

    @Override
    public void writePacket(byte calibrationResults[]) {}
    @Override
    public void handleResponse(byte protectionBits[]) {}
    @Override
    public void notifyCalibrated() {}
    @Override
    public void notifyReady() {}
    @Override
    public void notifyStopped() {}
    @Override
    public void notifyReset() {}
    @Override
    public void notifyClosed() {}

    /**
     * Expects exactly two records, both SensorRecord, each holding two sample points, with
     * timestamps 1572286332 and 1572286372, 40 apart. The size check comes first so the get calls
     * below cannot go out of range, and each instanceof check comes before its cast.
     */
    @Override
    public void setDataListener(SkynRecords.SkynDataDump dd) {
        if (dd.records.size() != 2)
            throw new AssertionError("Assertion failed");
        if (!(dd.records.get(0) instanceof SkynRecords.SensorRecord))
            throw new AssertionError("Assertion failed");
        SkynRecords.SensorRecord r = (SkynRecords.SensorRecord)dd.records.get(0);
        if (r.samplePoints.size() != 2)
            throw new AssertionError("Assertion failed");
        if (r.timestamp != 1572286332L)
            throw new AssertionError("Assertion failed");
        if (!(dd.records.get(1) instanceof SkynRecords.SensorRecord))
            throw new AssertionError("Assertion failed");
        r = (SkynRecords.SensorRecord)dd.records.get(1);
        if (r.samplePoints.size() != 2)
            throw new AssertionError("Assertion failed");
        if (r.timestamp != 1572286372L)
            throw new AssertionError("Assertion failed");
    }
    @Override
    public void setSkynSettings(SkynRecords.EventRecord settings) {}
    @Override
    public void setTimeout(long progress) {}
    /**
     * Fails on any value other than 6.
     */
    @Override
    public void setDelay(long totalRecords) {
        if (totalRecords != 6)
            throw new AssertionError("Assertion failed");
    }
    /**
     * Fails unless it is called with true.
     */
    @Override
    public void setEnabled(boolean finished) {
        if (!finished)
            throw new AssertionError("Assertion failed");
    }
    /**
     * The remaining callbacks are no-ops.
     */
    @Override
    public void setSkynStatus(SkynRecords.SamplePoint status) {}
    @Override
    public void scheduleAt(long timestamp, int sampleRate) {}
    @Override
    public void setSensorState(byte battery) {}
    @Override
    public void setLevel(int batteryCharge) {}
    @Override
    public void setMode(byte transmitPower) {}
    @Override
    public void sendPacket(byte[] packet) {}
}
