package ble.uuids;

public class StatusCodes
{
    /**
     * Each code is one byte; all three values stay positive as signed bytes.
     */
    public static final byte statusCodeA = (byte)0x10;
    public static final byte statusCodeB = (byte)0x02;
    public static final byte statusCodeC = (byte)0x17;
}
