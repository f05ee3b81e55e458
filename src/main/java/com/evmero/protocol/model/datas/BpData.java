package com.evmero.protocol.model.datas;

/**
 * One step of an optical blood pressure measurement, in mmHg, progress up to 100.
 */
public class BpData {
    private final int progress;
    private final int highPressure;
    private final int lowPressure;

    public BpData(int progress, int highPressure, int lowPressure) {
        this.progress = progress;
        this.highPressure = highPressure;
        this.lowPressure = lowPressure;
    }

    public int getProgress() {
        return progress;
    }

    public int getHighPressure() {
        return highPressure;
    }

    public int getLowPressure() {
        return lowPressure;
    }
}
