package com.evmero.protocol.model.datas;

/**
 * Stored blood oxygen values (%) of one manual measurement.
 */
public class BloodOxygenManualData extends BaseManualData {
    private int[] oxygen;

    public int[] getOxygen() {
        return oxygen;
    }

    public void setOxygen(int[] oxygen) {
        this.oxygen = oxygen;
    }
}
