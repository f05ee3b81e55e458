// Stands in for Bluetrum's ParTool: packs raw RGBA pixels as a width/height header and RGB565 pixels.
package com.bluetrum.abpartool;

public class ParTool {
    /**
     * Returns null when raw does not hold w x h RGBA pixels. The three format flags are taken as
     * the callers pass them and not told apart.
     */
    public static byte[] rawToPar(byte[] raw, int w, int h, boolean flag1, boolean flag2, boolean flag3) {
        if (raw == null || w <= 0 || h <= 0 || raw.length != w * h * 4) {
            return null;
        }
        byte[] par = new byte[4 + w * h * 2];
        par[0] = (byte) w;
        par[1] = (byte) (w >> 8);
        par[2] = (byte) h;
        par[3] = (byte) (h >> 8);
        for (int i = 0; i < w * h; i++) {
            int rgb565 = (raw[i * 4] & 0xF8) << 8 | (raw[i * 4 + 1] & 0xFC) << 3 | (raw[i * 4 + 2] & 0xF8) >> 3;
            par[4 + i * 2] = (byte) rgb565;
            par[5 + i * 2] = (byte) (rgb565 >> 8);
        }
        return par;
    }
}
