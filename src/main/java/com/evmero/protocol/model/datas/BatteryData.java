package com.evmero.protocol.model.datas;

/**
 * The band's battery: a level, which is a percentage when isPercent(), and the low-battery flag.
 */
public class BatteryData {
    private final int batteryLevel;
    private final boolean percent;
    private final boolean lowBattery;

    public BatteryData(int batteryLevel, boolean percent, boolean lowBattery) {
        this.batteryLevel = batteryLevel;
        this.percent = percent;
        this.lowBattery = lowBattery;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /** The value the band reports: a percentage, or a level when !isPercent(). */
    public int getBatteryValue() {
        return batteryLevel;
    }

    /** The level when it is a percentage, else 0. */
    public int getBatteryPercent() {
        return percent ? batteryLevel : 0;
    }

    public boolean isPercent() {
        return percent;
    }

    public boolean isLowBattery() {
        return lowBattery;
    }
}
