/*
 * Pairs one HRV value with its time; the time is fixed once built, while the value stays public
 * and writable.
 */
package com.evmero.protocol.model.datas;

/**
 * One HRV reading of the history.
 */
public class HRVOriginData {
    private final TimeData mTime;
    public int hrvValue;

    public HRVOriginData(TimeData mTime, int hrvValue) {
        this.mTime = mTime;
        this.hrvValue = hrvValue;
    }

    public TimeData getmTime() {
        return mTime;
    }
}
