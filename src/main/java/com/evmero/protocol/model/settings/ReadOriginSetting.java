package com.evmero.protocol.model.settings;

/**
 * Which history to read: the day (0 is today), the package to start from, whether to read that
 * day only, and how many days.
 */
public class ReadOriginSetting {
    private final int day;
    private final int startPackage;
    private final boolean readOneDay;
    private final int dayCount;

    public ReadOriginSetting(int day, int startPackage, boolean readOneDay, int dayCount) {
        this.day = day;
        this.startPackage = startPackage;
        this.readOneDay = readOneDay;
        this.dayCount = dayCount;
    }

    public int getDay() {
        return day;
    }

    public int getStartPackage() {
        return startPackage;
    }

    public boolean isReadOneDay() {
        return readOneDay;
    }

    public int getDayCount() {
        return dayCount;
    }
}
