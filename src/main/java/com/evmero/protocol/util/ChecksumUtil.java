package com.evmero.protocol.util;

import java.util.zip.CRC32;

/**
 * Checksum of data sent to the band: its CRC-32.
 */
public class ChecksumUtil {
    public static final ChecksumUtil sInstance = new ChecksumUtil();

    public int calculate(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }
}
