package com.evmero.protocol.listener.data;

/**
 * The steps, distance and calories of a day; state 1 when the day's data is complete.
 */
public interface OnDeviceSportStep {
    void onSportStepData(String sportsDataStepDate, int sportStepTotal, int distance, int calories, int state);
}
