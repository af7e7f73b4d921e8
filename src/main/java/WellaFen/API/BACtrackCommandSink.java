/*
 * Declares ten void callbacks for Skyn records, numbers and raw packets; six match
 * BACtrackDeviceListener's Skyn methods by name and signature, three only by parameter type.
 */
package WellaFen.API;

import WellaFen.Skyn.SkynRecords;

public interface BACtrackCommandSink {

    void clearState();

    void configureDataListener(SkynRecords.SkynDataDump listener);

    void configureStatus(SkynRecords.SamplePoint value);

    void scheduleAt(long timestamp, int sampleRate);

    void setEnabled(boolean finished);

    void setDelay(long totalRecords);

    void setTimeout(long progress);

    void sendPacket(byte[] packet);

    void configureSettings(SkynRecords.EventRecord settings);

    void setLevel(int batteryCharge);
}
