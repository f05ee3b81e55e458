package com.evmero.protocol.util;

import java.util.Arrays;

/**
 * Cuts a file into the blocks sent to the band one write at a time; the last may be shorter.
 */
public class UiBlockProvider {
    private final byte[] data;
    private final int blockLen;

    public UiBlockProvider(byte[] data, int blockLen) {
        this.data = data;
        this.blockLen = blockLen;
    }

    public int getBlockCount() {
        return (data.length + blockLen - 1) / blockLen;
    }

    /** Null past the last block. */
    public byte[] getBlock(int index) {
        if (index < 0 || index >= getBlockCount()) {
            return null;
        }
        int from = index * blockLen;
        return Arrays.copyOfRange(data, from, Math.min(from + blockLen, data.length));
    }
}
