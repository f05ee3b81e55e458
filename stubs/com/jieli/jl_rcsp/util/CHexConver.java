// Stand-in for JieLi's jl_rcsp CHexConver: bytes as upper-case hex text.
package com.jieli.jl_rcsp.util;

public class CHexConver {

    public static String byte2HexStr(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
