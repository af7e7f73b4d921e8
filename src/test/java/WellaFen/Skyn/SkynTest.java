package WellaFen.Skyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import WellaFen.API.BACtrackDeviceListener;
import WellaFen.Recorder;

import android.bluetooth.BluetoothGattCharacteristic;

import gatt.extended.ExtendedCharacteristicUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkynTest {

    @Test
    public void eventRecordSelfTestPassesAndRefusesOutsideDebug() {
        SkynTestCallbacks callbacks = new SkynTestCallbacks();
        callbacks.runEventRecordTest();
        assertThrows(AssertionError.class, callbacks::runTestsOnlyInDebug);
    }

    @Test
    public void bothCalibrationPacketsFillOneCalibration() {
        Recorder recorder = new Recorder();
        SkynDevice skyn = new SkynDevice(null, null, null, null, recorder.as(BACtrackDeviceListener.class));
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(ExtendedCharacteristicUuids.firmwareRevisionUuid, 0, 0);
        firmware.setValue("4.1");
        skyn.onCharacteristicWrite(null, firmware, 0);
        skyn.startChunk(0, 0);

        // Low point 100 counts at 0.0, high point 200 counts at 0.001.
        skyn.handlePacket(new byte[]{(byte) 0x85, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        skyn.handlePacket(new byte[]{(byte) 0x85, 1, 0, 0, (byte) 200, 0, 0x6F, 0x12, (byte) 0x83, 0x3A, 0, 0, 0, 0});
        skyn.handlePacket(new byte[]{(byte) 0x94, 1, 0, (byte) 150, 0, 0, 0x10, 0, 0});

        assertEquals(500, ((SkynRecords.SamplePoint) recorder.last("setSkynStatus")).tac, 0.01);
    }

    @Test
    public void conversionsFollowCalibrationAndFirmwareVersion() {
        SkynRecords.CalibrationInfo calibration = new SkynRecords.CalibrationInfo();
        calibration.lowPoint = 100;
        calibration.concentrationLow = 0.0;
        calibration.highPoint = 200;
        calibration.concentrationHigh = 0.001;
        assertEquals(500, SkynConversions.convertWithCalibration(150, calibration), 1e-6);
        assertEquals(0, SkynConversions.convertWithCalibration(50, calibration), 0);

        assertEquals(64, SkynConversions.convertAlcohol(1000, 2), 1e-9);
        assertEquals(1, SkynConversions.convertAlcohol(1000, 3), 1e-9);

        assertEquals(95.16, SkynConversions.convertTemperature(2048, 3), 0.01);
        assertEquals(31.20, SkynConversions.convertTemperature(32768, 4), 0.01);
    }
}
