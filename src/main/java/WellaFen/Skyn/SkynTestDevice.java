/*
 * Runs the sync pipeline without a device: runSimulation fills calibration and records by hand
 * through the inherited chunk methods, then calls finishSync so the listener receives a data dump
 * as after a real sync.
 */
package WellaFen.Skyn;

import WellaFen.API.BACtrackDeviceListener;
import WellaFen.Commands.Command;
import WellaFen.Commands.CommandQueue;
import WellaFen.Skyn.SkynRecords.EventRecord;
import WellaFen.Skyn.SkynRecords.SamplePoint;
import WellaFen.Skyn.SkynRecords.TimingRecord;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class SkynTestDevice extends SkynDevice {
    public SkynTestDevice(Context context, CommandQueue commandQueue, Command.CommandListener commandListener, BluetoothGatt gatt, BACtrackDeviceListener callback) {
        super(context, commandQueue, commandListener, gatt, callback);
    }

    /**
     * Builds: chunk at 100, event 11 at 0, timing 20, chunk at 20, event 12 at 57, timings
     * 1572286369 and 1572286372, chunk at 1572286372, event 12 at 57. fixTimestamps shifts the
     * chunk at 20 by 1572286312 to 1572286332 and drops the chunk at 100, leaving two chunks; the
     * last event 12 has no event 11 before it and is not used.
     */
    void runSimulation() {
        callback.setDelay(6L);
        final SamplePoint one = new SamplePoint(1, 2, 3);
        //Set up a set of records:
        calibration.version = 0;
        calibration.concentrationHigh = 1.0;
        calibration.concentrationLow = 1.0;
        calibration.timestamp = 1572276369L;
        calibration.highPoint = 2;
        calibration.lowPoint = 3;
        startChunk(100, 20);
        pendingPoints.add(one);
        pendingPoints.add(one);
        flushChunk();
        records.add(new EventRecord(EventRecord.POWER_RESTORED, (byte)0, 0));
        flushChunk();
        records.add(new TimingRecord(20, 20));
        startChunk(20, 20);
        pendingPoints.add(one);
        pendingPoints.add(one);
        flushChunk();
        records.add(new EventRecord(EventRecord.TIME_SYNCHRONIZED, (byte)0, 57));
        flushChunk();
        records.add(new TimingRecord(1572286369L, 20));
        records.add(new TimingRecord(1572286372L, 20));
        startChunk(1572286372L, 20);
        pendingPoints.add(one);
        pendingPoints.add(one);
        flushChunk();
        records.add(new EventRecord(EventRecord.TIME_SYNCHRONIZED, (byte)0, 57));
        flushChunk();
        finishSync();
    }

    void emitNothingB() {
    }

    void emitNothingA() {
    }
}
