package com.evmero.protocol.model;

import java.nio.charset.StandardCharsets;

/**
 * A QR code for the band to show: its type and the content, name, group and number texts as
 * UTF-8 bytes.
 */
public class G15QRCode {
    private final int qrType;
    private final byte[] qrContentBytes;
    private final byte[] qrNameBytes;
    private final byte[] qrGroupBytes;
    private final byte[] qrNumberBytes;

    public G15QRCode(int qrType, String content, String name, String group, String number) {
        this.qrType = qrType;
        this.qrContentBytes = content.getBytes(StandardCharsets.UTF_8);
        this.qrNameBytes = name.getBytes(StandardCharsets.UTF_8);
        this.qrGroupBytes = group.getBytes(StandardCharsets.UTF_8);
        this.qrNumberBytes = number.getBytes(StandardCharsets.UTF_8);
    }

    /** The command: type (3 bytes) and four tagged fields (2 bytes each before its text). */
    public int getQRCodeCmdByteLength() {
        return 11 + qrContentBytes.length + qrNameBytes.length + qrGroupBytes.length + qrNumberBytes.length;
    }

    public int getQrType() {
        return qrType;
    }

    public byte[] getQrContentBytes() {
        return qrContentBytes;
    }

    public int getQrContentByteLength() {
        return qrContentBytes.length;
    }

    public byte[] getQrNameBytes() {
        return qrNameBytes;
    }

    public int getQrNameByteLength() {
        return qrNameBytes.length;
    }

    public byte[] getQrGroupBytes() {
        return qrGroupBytes;
    }

    public int getQrGroupByteLength() {
        return qrGroupBytes.length;
    }

    public byte[] getQrNumberBytes() {
        return qrNumberBytes;
    }

    public int getQrNumberByteLength() {
        return qrNumberBytes.length;
    }
}
