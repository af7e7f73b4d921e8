/*
 * STAND-IN, not a device: plays one breathalyzer (or Skyn) of a given type on Robolectric's
 * Bluetooth shadows, for the tests and the example. It advertises the type's service UUID and
 * name, accepts a GATT connection, offers the type's services and characteristics (each with the
 * 0x2902 descriptor), answers reads with the values its caller sets, keeps what is written, and
 * sends the notification bytes its caller gives it. It knows no protocol of its own.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import WellaFen.Constants.BACTrackDeviceType;
import WellaFen.Constants.Descriptors;
import WellaFen.Constants.Services;
import WellaFen.Utilities.HexUtils;
import gatt.extended.ExtendedCharacteristicUuids;
import gatt.extended.ExtendedServiceUuids;
import gatt.legacy.CharacteristicUuids;
import gatt.legacy.GattServiceUuids;
import gatt.profile.DeviceInfoUuids;
import gatt.proprietary.ProprietaryCharacteristicUuids;
import gatt.proprietary.ProprietaryServiceUuids;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInBreathalyzer {
    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final ScanResult advertisement;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private BluetoothGatt connection;

    /**
     * @param withServiceUuids false advertises the name alone
     */
    public StandInBreathalyzer(BACTrackDeviceType type, String address, String name, int rssi, boolean withServiceUuids) {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        for (UUID[] row : gattTable(type)) {
            BluetoothGattService service = new BluetoothGattService(row[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < row.length; i++) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(row[i],
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(Descriptors.CLIENT_CHARACTERISTIC_CONFIGURATION,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
                characteristics.put(row[i], characteristic);
            }
            services.add(service);
        }
        byte[] record = advertisementRecord(withServiceUuids ? advertised(type) : new UUID[0], name);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Advertises to the scans running now and to those started later. */
    public void advertise() {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(advertisement);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
    }

    /** The value a read of that characteristic answers. */
    public void setValue(UUID characteristic, byte[] value) {
        characteristics.get(characteristic).setValue(value);
    }

    /** What the characteristic holds: the last value written to it or set on it. */
    public byte[] value(UUID characteristic) {
        return characteristics.get(characteristic).getValue();
    }

    /** Sends a notification of that characteristic to the connected app. */
    public void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic notified = characteristics.get(characteristic);
        notified.setValue(value);
        // Sends onCharacteristicChanged whether or not the app has written the 0x2902 client
        // configuration descriptor to turn notifications on, whereas a Bluetooth LE peripheral
        // sends notifications only after the client has enabled them there.
        shadowOf(connection).getGattCallback().onCharacteristicChanged(connection, notified);
    }

    private void accept(BluetoothGatt gatt) {
        connection = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.notifyConnection(device.getAddress());
    }

    /** Flags, the service UUIDs (16-bit where they have the Bluetooth base form) and the name. */
    private static byte[] advertisementRecord(UUID[] uuids, String name) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06});
        for (UUID uuid : uuids) {
            String shortText = uuid.toString().substring(4, 8);
            if (UUID.fromString(HexUtils.formatString(shortText)).equals(uuid)) {
                int shortId = Integer.parseInt(shortText, 16);
                record.writeBytes(new byte[]{3, 0x03, (byte) shortId, (byte) (shortId >> 8)});
            } else {
                ByteBuffer full = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
                full.put((byte) 17).put((byte) 0x07);
                full.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
                record.writeBytes(full.array());
            }
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.writeBytes(nameBytes);
        return record.toByteArray();
    }

    /** The service UUIDs a device of that type advertises. */
    private static UUID[] advertised(BACTrackDeviceType type) {
        switch (type) {
            case BACTrackDeviceType_MOBILE:
                return new UUID[]{Services.MOBILE_GENERAL, Services.MOBILE_SERIAL};
            case BACTrackDeviceType_MOBILEV2:
                return new UUID[]{Services.MOBILEV2_BREATH};
            case BACTrackDeviceType_VIO:
                return new UUID[]{Services.VIO_SERIAL};
            case BACTrackDeviceType_SKYN:
                return new UUID[]{Services.SKYN_SERIAL};
            default:
                return new UUID[]{Services.C6_GENERAL};
        }
    }

    /** Each row: a service the type offers, then its characteristics. */
    private static UUID[][] gattTable(BACTrackDeviceType type) {
        switch (type) {
            case BACTrackDeviceType_MOBILE:
                return new UUID[][]{
                        {GattServiceUuids.deviceInfoServiceUuid, CharacteristicUuids.firmwareRevisionUuid},
                        {GattServiceUuids.batteryServiceUuid, CharacteristicUuids.batteryLevelUuid},
                        {GattServiceUuids.serviceFFF0, CharacteristicUuids.characteristicFFF1,
                                CharacteristicUuids.characteristicFFFB, CharacteristicUuids.characteristicFFFE,
                                CharacteristicUuids.characteristicFFFC, CharacteristicUuids.characteristicFFF9,
                                CharacteristicUuids.characteristicFFF6, CharacteristicUuids.characteristicFFF7,
                                CharacteristicUuids.characteristicFFF8},
                        {GattServiceUuids.serviceFFA0, CharacteristicUuids.characteristicFFA1,
                                CharacteristicUuids.characteristicFFA2}};
            case BACTrackDeviceType_MOBILEV2:
                return new UUID[][]{
                        {ProprietaryServiceUuids.deviceInfoServiceUuid, ProprietaryCharacteristicUuids.firmwareRevisionUuid,
                                ProprietaryCharacteristicUuids.serialNumberUuid},
                        {ProprietaryServiceUuids.batteryServiceUuid, ProprietaryCharacteristicUuids.batteryLevelUuid},
                        {ProprietaryServiceUuids.proprietaryService0001, ProprietaryCharacteristicUuids.proprietaryCharacteristic0002,
                                ProprietaryCharacteristicUuids.proprietaryCharacteristic0003},
                        {ProprietaryServiceUuids.proprietaryService1001, ProprietaryCharacteristicUuids.proprietaryCharacteristic1002}};
            case BACTrackDeviceType_VIO:
                return new UUID[][]{
                        {ble.uuids.ServiceUuids.deviceInfoServiceUuid, ble.uuids.CharacteristicUuids.firmwareRevisionUuid},
                        {ble.uuids.ServiceUuids.vendorServiceUuid, ble.uuids.CharacteristicUuids.vendorCharacteristicUuid03,
                                ble.uuids.CharacteristicUuids.vendorCharacteristicUuid04}};
            case BACTrackDeviceType_SKYN:
                return new UUID[][]{
                        {ExtendedServiceUuids.deviceInfoServiceUuid, ExtendedCharacteristicUuids.firmwareRevisionUuid,
                                ExtendedCharacteristicUuids.serialNumberUuid},
                        {ExtendedServiceUuids.batteryServiceUuid, ExtendedCharacteristicUuids.batteryLevelUuid},
                        {ExtendedServiceUuids.extendedService0001, ExtendedCharacteristicUuids.extendedCharacteristic0002,
                                ExtendedCharacteristicUuids.extendedCharacteristic0003}};
            default:
                return new UUID[][]{
                        {gatt.profile.ServiceUuids.deviceInfoServiceUuid, DeviceInfoUuids.firmwareRevisionUuid,
                                DeviceInfoUuids.serialNumberUuid},
                        {gatt.profile.ServiceUuids.secondaryServiceUuid, DeviceInfoUuids.customCharacteristicUuid}};
        }
    }
}
