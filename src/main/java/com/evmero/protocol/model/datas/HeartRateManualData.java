package com.evmero.protocol.model.datas;

/**
 * Stored heart rates (bpm) of one manual measurement.
 */
public class HeartRateManualData extends BaseManualData {
    private int[] rate;

    public int[] getRate() {
        return rate;
    }

    public void setRate(int[] rate) {
        this.rate = rate;
    }
}
