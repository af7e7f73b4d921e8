/*
 * Groups the plain serializable value types that hold one device's data: sample points, timing,
 * event and sensor records, calibration info, a full data dump and raw transferred bytes.
 * TimingRecord, EventRecord and SensorRecord all extend SkynRecord, so SkynDataDump can keep them
 * in one list in their original order. Almost every field is public and mutable. All constructors
 * except RawRecord's are package-private or protected, so only code in this package builds these
 * objects. Each type's toString prints its fields for logging.
 */
package WellaFen.Skyn;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts only as a namespace: every member is a static nested type, so none of them needs an outer
 * instance.
 */
public class SkynRecords {

    /**
     * Empty base class; because it is Serializable, every subclass is too, and SkynDataDump can
     * hold timing, event and sensor records in a single list.
     */
    public static class SkynRecord implements Serializable {}

    /**
     * One reading of three values; its toString labels them TAC in ug/l, motion in G and
     * temperature in C.
     */
    public static class SamplePoint implements Serializable {
        public double tac;
        public double motion;
        public double temperature;

        protected SamplePoint(double tac, double motion, double temperature) {
            this.tac = tac;
            this.motion = motion;
            this.temperature = temperature;
        }

        /**
         * Copies the three primitive fields, so later changes to the source point do not show up
         * in the copy.
         */
        protected SamplePoint(SamplePoint other) {
            this.tac = other.tac;
            this.motion = other.motion;
            this.temperature = other.temperature;
        }

        @Override
        @NonNull
        public String toString() {
            return String.format("Sample Point: [TAC (ug/l): %f, Motion (G): %f, Temp (C): %f]", this.tac, this.motion, this.temperature);
        }
    }

    /**
     * Pairs a timestamp with a sample rate; the package-private constructor leaves creation to
     * code in this package.
     */
    public static class TimingRecord extends SkynRecord {
        public long timestamp;
        public int sampleRate;

        TimingRecord(long timestamp, int sampleRate) {
            this.timestamp = timestamp;
            this.sampleRate = sampleRate;
        }

        @Override
        @NonNull
        public String toString() {
            return String.format("Timing Record: [Timestamp: %d, Sample Rate: %d]", this.timestamp, this.sampleRate);
        }
    }

    public static class EventRecord extends SkynRecord implements Serializable {
        /**
         * Values kept in eventCode; codes 0x06 to 0x0A have no constant and fall to the default
         * branch of describeEvent.
         */
        public static final int BUTTON_SHORT = 0x00;
        public static final int BUTTON_LONG_1 = 0x01;
        public static final int BUTTON_LONG_2 = 0x02;
        public static final int CHARGER_PLACED = 0x03;
        public static final int CHARGER_REMOVED = 0x04;
        public static final int FULLY_CHARGED = 0x05;
        public static final int POWER_RESTORED = 0x0B;
        public static final int TIME_SYNCHRONIZED = 0x0C;

         public int eventCode;
         public byte argument;
         public long timestamp;

        EventRecord(int eventCode, byte argument, long timestamp) {
            this.eventCode = eventCode;
            this.argument = argument;
            this.timestamp = timestamp;
        }

        /**
         * Maps the code to a label; unmatched codes are shown in hex without padding, e.g. code 6
         * gives "Unknown event (0x6)".
         */
        public String describeEvent() {
            switch (this.eventCode) {
                case BUTTON_SHORT: return "Short button press";
                case BUTTON_LONG_1: return "Long button press 1";
                case BUTTON_LONG_2: return "Long button press 2";
                case CHARGER_PLACED: return "Placed on charger";
                case CHARGER_REMOVED: return "Removed from charger";
                case FULLY_CHARGED: return "Fully charged";
                case POWER_RESTORED: return "Power restored";
                case TIME_SYNCHRONIZED: return "Time synchronized";
                default: return "Unknown event" + " (0x" + Integer.toHexString(eventCode) + ")";
            }
        }

        @Override
        @NonNull
        public String toString() {
            // %02X on a byte prints its unsigned value, so an argument of (byte) -1 shows as FF.
            return String.format("Event Record: [Event: %s, Argument: 0x%02X, Timestamp: %d]", describeEvent(), this.argument, this.timestamp);
        }
    }

    /**
     * A chunk of sample points with its sample rate and timestamp; the constructor stores the
     * caller's list itself, so later changes to that list show up here.
     */
    public static class SensorRecord extends SkynRecord {
        public ArrayList<SamplePoint> samplePoints;
        public int sampleRate;
        public long timestamp;

        SensorRecord(ArrayList<SamplePoint> samplePoints, int sampleRate, long timestamp) {
            this.samplePoints = samplePoints;
            this.sampleRate = sampleRate;
            this.timestamp = timestamp;
        }

        @Override
        @NonNull
        public String toString() {
            // samplePoints must be non-null, because toArray is called on it.
            return String.format("Sensor Record: [Sample Points: %s, Sample Rate: %d, Timestamp: %d]", Arrays.toString(samplePoints.toArray()), this.sampleRate, this.timestamp);
        }
    }

    /**
     * Two calibration points, each a concentration paired with a point value, plus a timestamp and
     * a version that only this package can read or set.
     */
    public static class CalibrationInfo implements Serializable {
        public double concentrationHigh;
        public double concentrationLow;
        public int highPoint;
        public int lowPoint;
        public long timestamp;
        int version;

        CalibrationInfo() {}

        /**
         * Field-by-field copy; all fields are primitives, so the copy shares no state with other.
         */
        CalibrationInfo(CalibrationInfo other) {
            this.concentrationHigh = other.concentrationHigh;
            this.concentrationLow = other.concentrationLow;
            this.highPoint = other.highPoint;
            this.lowPoint = other.lowPoint;
            this.timestamp = other.timestamp;
            this.version = other.version;
        }

        @Override
        @NonNull
        public String toString() {
            return String.format("Concentration High: %f, Concentration Low: %f, High Point: %d, Low Point: %d, Timestamp: %d, Version: %d", this.concentrationHigh, this.concentrationLow, this.highPoint, this.lowPoint, this.timestamp, this.version);
        }
    }

    /**
     * Bundles calibration, firmware version text and the parsed record list, with the list kept by
     * reference.
     */
    public static class SkynDataDump implements Serializable {
        public ArrayList<SkynRecords.SkynRecord> records;
        public CalibrationInfo calibration;
        public String firmwareVersion;

        SkynDataDump(CalibrationInfo calibration, String firmwareVersion, ArrayList<SkynRecords.SkynRecord> records) {
            this.calibration = calibration;
            this.firmwareVersion = firmwareVersion;
            this.records = records;
        }

        @Override
        @NonNull
        public String toString() {
            // A null calibration prints as "null", but records must be non-null because toArray is
            // called on it.
            return String.format("Calibration Points: [%s], Firmware Version: %s, Records: [%s]", this.calibration, this.firmwareVersion, Arrays.toString(records.toArray()));
        }
    }

    /**
     * Keeps undecoded bytes next to the datetime text of the transfer; unlike the other types, its
     * constructor is public.
     */
    public static class RawRecord implements Serializable {
        public String datetime;
        public byte[] rawRecords;

        public RawRecord(String datetime, byte[] rawRecords) {
            this.datetime = datetime;
            this.rawRecords = rawRecords;
        }

        @Override
        @NonNull
        public String toString() {
            // Arrays.toString prints each byte as a signed decimal, not in hex.
            return String.format("SkynRawRecord: Datetime Transferred: %s, Raw Records: [%s]", this.datetime, Arrays.toString(this.rawRecords));
        }
    }

    /**
     * One constant per SkynRecord subclass: sensor chunk, event and timing.
     */
    public enum RecordType {
        SENSORCHUNK, EVENT, TIMINGINFO
    }

}
