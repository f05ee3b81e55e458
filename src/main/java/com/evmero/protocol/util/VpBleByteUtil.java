package com.evmero.protocol.util;

import java.util.Locale;

/**
 * Byte conversions for the band's packets.
 */
public class VpBleByteUtil {

    public static int convertByteToSignInt(byte b) {
        return b;
    }

    public static int twoByteToUnsignedInt(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /** The same value with the bytes in wire order, low byte first. */
    public static int twoByteToUnsignedInt2(byte low, byte high) {
        return twoByteToUnsignedInt(high, low);
    }

    public static short loUint16(short value) {
        return (short) (value & 0xFF);
    }

    /** "0A-1B-FF" */
    public static String byte2HexForShow(byte[] data) {
        return String.join("-", byte2HexToStrArr(data));
    }

    public static String[] byte2HexToStrArr(byte[] data) {
        String[] result = new String[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = String.format(Locale.US, "%02X", data[i] & 0xFF);
        }
        return result;
    }

    public static int[] byte2HexToIntArr(byte[] data) {
        int[] result = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[i] & 0xFF;
        }
        return result;
    }
}
