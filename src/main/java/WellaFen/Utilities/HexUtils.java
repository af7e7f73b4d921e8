/*
 * Formats byte arrays as uppercase hex text, with or without spaces, and expands a short UUID
 * fragment into the full Bluetooth base UUID string.
 */
package WellaFen.Utilities;

public class HexUtils {
    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Needs a non-empty array; the last byte is appended after the loop so no trailing space
     * appears. For example, 7 bytes give "0102030405 0607" and 5 bytes give "0102030405".
     */
    public static String toSpacedHexString(byte[] bytes){
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < bytes.length - 1){
            builder.append(String.format("%02X", bytes[i]));
            // Separate every five bytes
            if (++i % 5 == 0) builder.append(" ");
        }
        builder.append(String.format("%02X", bytes[bytes.length - 1]));
        return builder.toString();
    }

    public static String toHexString(byte[] bytes){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length - 1; i++)
            builder.append(String.format("%02X", bytes[i]));
        // Like toSpacedHexString but without spaces, and it likewise needs at least one byte.
        builder.append(String.format("%02X", bytes[bytes.length - 1]));
        return builder.toString();
    }

    public static String formatString(String channel){
        // Puts channel into the Bluetooth base UUID, so "abcd" becomes
        // 0000abcd-0000-1000-8000-00805f9b34fb; channel should be four hex digits.
        return String.format("0000%s-0000-1000-8000-00805f9b34fb", channel);
    }
}
