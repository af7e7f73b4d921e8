/*
 * Robolectric tests of fixed formats: device type names, hex text, loading of the UUID constant
 * classes, Mobile packet framing, and the layout and checks of VIO frames. Each test compares a
 * helper's output with literal expected bytes or strings.
 */
package WellaFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.Services;
import WellaFen.Mobile.MobileMessageHandler;
import WellaFen.Utilities.HexUtils;
import WellaFen.VIO.VioMessageCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

    @Test
    public void deviceTypesHaveRawAndDisplayNames() {
        assertEquals("bactrack-c8", BACTrackDeviceType.BACTrackDeviceType_C8.getRawDeviceName());
        assertEquals("bactrack-mobile-v1", BACTrackDeviceType.BACTrackDeviceType_MOBILE.getRawDeviceName());
        // The display name of the deprecated Mobile type adds a warning to the raw name.
        assertEquals("bactrack-mobile-v1\n\nWarning: Breathalyzer deprecated",
                BACTrackDeviceType.BACTrackDeviceType_MOBILE.getDisplayName());
        assertEquals("device-type-unknown", BACTrackDeviceType.BACTrackDeviceType_UNKNOWN.getRawDeviceName());
        assertEquals("unknown", BACTrackDeviceType.BACTrackDeviceType_UNKNOWN.getDisplayName());
    }

    @Test
    public void hexTextIsUpperCaseAndSpacedEveryFiveBytes() {
        // Each byte gives two upper-case digits, zero-padded and with no separator.
        assertEquals("01AB7F", HexUtils.toHexString(new byte[]{0x01, (byte) 0xAB, 0x7F}));
        // A space follows every fifth byte only when more bytes come after it, so five bytes get
        // no trailing space.
        assertEquals("0102030405 06", HexUtils.toSpacedHexString(new byte[]{1, 2, 3, 4, 5, 6}));
        assertEquals("0102030405", HexUtils.toSpacedHexString(new byte[]{1, 2, 3, 4, 5}));
    }

    @Test
    public void everyUuidConstantClassLoadsInTheBluetoothBaseForm() throws Exception {
        // forName with initialize set to true runs each class's static initializers, so a
        // malformed UUID string in any of them fails the test here.
        for (String name : Arrays.asList("WellaFen.Constants.Characteristics", "WellaFen.Constants.Descriptors",
                "WellaFen.Constants.Services", "ble.uuids.CharacteristicUuids", "ble.uuids.DescriptorUuids",
                "ble.uuids.ServiceUuids", "gatt.extended.ClientConfigUuid", "gatt.extended.ExtendedCharacteristicUuids",
                "gatt.extended.ExtendedServiceUuids", "gatt.legacy.CharacteristicUuids", "gatt.legacy.ClientConfigUuid",
                "gatt.legacy.GattServiceUuids", "gatt.profile.ClientConfigUuid", "gatt.profile.DeviceInfoUuids",
                "gatt.profile.ServiceUuids", "gatt.proprietary.ClientConfigUuid",
                "gatt.proprietary.ProprietaryCharacteristicUuids", "gatt.proprietary.ProprietaryServiceUuids")) {
            Class.forName(name, true, getClass().getClassLoader());
        }
        // One constant is checked against the Bluetooth base form, where a 16-bit value fills the
        // first group.
        assertEquals(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), Services.MOBILE_GENERAL);
    }

    @Test
    public void mobilePacketsAreFramedInTwentyBytes() {
        byte[] expected = new byte[20];
        // The expected packet is the payload between a leading 0x02 and a trailing 0xE0,
        // zero-padded to 20 bytes.
        System.arraycopy(new byte[]{0x02, 0x72, 0x03, (byte) 0xE0}, 0, expected, 0, 4);
        assertArrayEquals(expected, MobileMessageHandler.buildPacket(new byte[]{0x72, 0x03}));
    }

    @Test
    public void vioFramesCarryLengthAndChecksum() {
        byte[] frame = VioMessageCodec.buildFrame(new byte[]{1, 2});
        assertEquals(20, frame.length);
        // The frame is 0x10 0x02, length 2, payload 1 2, checksum 1, then 0x10 0x17. The checksum
        // 1 equals the XOR of length and payload, 2 ^ 1 ^ 2.
        assertArrayEquals(new byte[]{0x10, 0x02, 2, 1, 2, 1, 0x10, 0x17}, Arrays.copyOf(frame, 8));

        // Validation takes the inner part without the 0x10 marker pairs.
        assertTrue(VioMessageCodec.isValidFrame(new byte[]{2, 1, 2, 1}));
        assertFalse(VioMessageCodec.isValidFrame(new byte[]{2, 1, 2, 0}));
        // A length of 3 does not match the two payload bytes present, and 3 ^ 1 ^ 2 is 0, not 1.
        assertFalse(VioMessageCodec.isValidFrame(new byte[]{3, 1, 2, 1}));
        assertFalse(VioMessageCodec.isValidFrame(new byte[]{2, 1}));
    }
}
