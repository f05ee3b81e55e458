/*
 * Pairs one blood oxygen value with its time; both fields are final, so a record cannot change
 * once built, though TimeData's own fields stay public.
 */
package com.evmero.protocol.model.datas;

/**
 * One blood oxygen reading of the all-day history.
 */
public class Spo2hOriginData {
    private final TimeData mTime;
    private final int oxygenValue;

    public Spo2hOriginData(TimeData mTime, int oxygenValue) {
        this.mTime = mTime;
        this.oxygenValue = oxygenValue;
    }

    public TimeData getmTime() {
        return mTime;
    }

    public int getOxygenValue() {
        return oxygenValue;
    }
}
