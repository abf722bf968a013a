package com.rallelin.luna;

/**
 * Small helpers shared by the provider and the ASN.1 classes.
 */
public final class LunaUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private LunaUtils() {
    }

    /**
     * Lower-case hex of bytes, two digits a byte; separated puts a space between bytes. A null
     * array gives an empty string.
     */
    public static String getHexString(byte[] bytes, boolean separated) {
        if (bytes == null) {
            return "";
        }
        // Capacity of three chars a byte: two hex digits and a separator.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (separated && i > 0) {
                sb.append(' ');
            }
            // The mask drops sign extension. For byte 0xA5 (-91), >> 4 gives -6 and & 0xF gives
            // 10, so the result is "a5".
            sb.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
        }
        return sb.toString();
    }
}
