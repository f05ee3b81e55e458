package com.evmero.protocol.model.datas;

/**
 * One accelerometer sample, raw x, y and z.
 */
public class AccelerationData {
    public final int x;
    public final int y;
    public final int z;

    public AccelerationData(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
