package WellaFen.API;

import WellaFen.Skyn.SkynRecords;

public interface BACtrackCommandSink {

    /**
     * This covers the same Skyn operations as the listener's Skyn section, plus clearState.
     */
    void clearState();

    void configureDataListener(SkynRecords.SkynDataDump listener);

    void configureStatus(SkynRecords.SamplePoint value);

    void scheduleAt(long time, int action);

    void setEnabled(boolean enabled);

    void setDelay(long value);

    void setTimeout(long value);

    void sendPacket(byte[] packet);

    void configureSettings(SkynRecords.EventRecord settings);

    void setLevel(int level);
}
