package com.evmero.protocol.model.datas;

/**
 * One night's sleep: minutes asleep, the wake-up time and the quality score.
 */
public class SleepData {
    public int allSleepTime;
    public TimeData sleepUp;
    public int sleepQulity;

    public SleepData(int allSleepTime, TimeData sleepUp, int sleepQulity) {
        this.allSleepTime = allSleepTime;
        this.sleepUp = sleepUp;
        this.sleepQulity = sleepQulity;
    }
}
