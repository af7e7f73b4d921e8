package WellaFen.BLEScanner;

import static org.junit.Assert.assertEquals;

import WellaFen.Constants.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {

    @Test
    public void advertisedSixteenAndHundredTwentyEightBitUuidsEqualTheConstants() {
        ByteBuffer record = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put(new byte[]{5, 0x03, (byte) 0xF0, (byte) 0xFF, (byte) 0xA0, (byte) 0xFF});
        record.put(new byte[]{17, 0x07});
        record.putLong(Services.MOBILEV2_BREATH.getLeastSignificantBits());
        record.putLong(Services.MOBILEV2_BREATH.getMostSignificantBits());

        DeviceScanner scanner = new DeviceScanner(null, null, null);
        assertEquals(Arrays.asList(Services.MOBILE_GENERAL, Services.MOBILE_SERIAL, Services.MOBILEV2_BREATH),
                scanner.parseServiceUuids(record.array()));
    }
}
