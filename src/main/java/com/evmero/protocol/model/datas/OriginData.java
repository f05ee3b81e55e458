/*
 * Holds one history record as immutable values, set once by the constructor and returned unchanged
 * by the getters; OriginData3 extends it with the list protocols' extra values. Distance, calories
 * and temperature are doubles, while rate, steps, pressures and wear are ints.
 */
package com.evmero.protocol.model.datas;

/**
 * One five-minute history record: heart rate, steps (distance in metres, calories in kcal),
 * blood pressure, wear state and temperature.
 */
public class OriginData {
    private final TimeData mTime;
    private final int rateValue;
    private final int stepValue;
    private final double disValue;
    private final double calValue;
    private final int highValue;
    private final int lowValue;
    private final int wear;
    private final double temperature;

    /**
     * All nine parameters are positional and several share a type, so swapping rateValue and
     * stepValue, or highValue and lowValue, still compiles; callers must keep this order.
     */
    public OriginData(TimeData mTime, int rateValue, int stepValue, double disValue, double calValue,
                      int highValue, int lowValue, int wear, double temperature) {
        this.mTime = mTime;
        this.rateValue = rateValue;
        this.stepValue = stepValue;
        this.disValue = disValue;
        this.calValue = calValue;
        this.highValue = highValue;
        this.lowValue = lowValue;
        this.wear = wear;
        this.temperature = temperature;
    }

    public TimeData getmTime() {
        return mTime;
    }

    public int getRateValue() {
        return rateValue;
    }

    public int getStepValue() {
        return stepValue;
    }

    public double getDisValue() {
        return disValue;
    }

    public double getCalValue() {
        return calValue;
    }

    public int getHighValue() {
        return highValue;
    }

    public int getLowValue() {
        return lowValue;
    }

    public int getWear() {
        return wear;
    }

    public double getTemperature() {
        return temperature;
    }
}
