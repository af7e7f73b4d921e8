package ble.uuids;

public class StatusCodes
{
    /**
     * The bytes that frame a VIO message: 0x10 0x02 opens it and 0x10 0x17 closes it. All three
     * stay positive as signed bytes.
     */
    public static final byte frameMarker = (byte)0x10;
    public static final byte frameStart = (byte)0x02;
    public static final byte frameEnd = (byte)0x17;
}
