/*
 * Groups service UUIDs by device model as the comments label them, taken from external UUID
 * classes; the C6 entry names gatt.profile.ServiceUuids in full because the simple name
 * ServiceUuids already refers to the ble.uuids import.
 */
package WellaFen.Constants;

import gatt.legacy.GattServiceUuids;
import gatt.proprietary.ProprietaryServiceUuids;
import gatt.extended.ExtendedServiceUuids;
import ble.uuids.ServiceUuids;

import java.util.UUID;

/**
 * These are service key constants
 */

public class Services {
    //Mobile V1
    public static final UUID MOBILE_GENERAL = GattServiceUuids.serviceFFF0;
    /**
     * Mobile V1 is the only model given both a general and a serial service.
     */
    public static final UUID MOBILE_SERIAL = GattServiceUuids.serviceFFA0;

    //Mobile V2
    public static final UUID MOBILEV2_BREATH = ProprietaryServiceUuids.proprietaryService0001;

    //VIO
    public static final UUID VIO_SERIAL = ServiceUuids.vendorServiceUuid;

    //C6
    public static final UUID C6_GENERAL = gatt.profile.ServiceUuids.primaryServiceUuid;

    //SKYN
    public static final UUID SKYN_SERIAL = ExtendedServiceUuids.extendedService0001;
    public static final UUID SKYN_SYNC_SERIAL = ExtendedServiceUuids.extendedService0002;
}
