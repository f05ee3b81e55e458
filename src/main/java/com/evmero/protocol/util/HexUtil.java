package com.evmero.protocol.util;

import java.util.Locale;

/**
 * Hex text and integers from the band's bytes; multi-byte values are little-endian on the wire,
 * so callers pass the high byte first.
 */
public class HexUtil {

    /** "0A 1B FF" */
    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        return bytesToHexString(data);
    }

    /** Four bytes, low byte first. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static int toUnsignedShort(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static int bytesToInt(byte high, byte low) {
        return toUnsignedShort(high, low);
    }

    /** The two bytes as a signed 16-bit value. */
    public static int toShortValue(byte high, byte low) {
        return (short) toUnsignedShort(high, low);
    }
}
