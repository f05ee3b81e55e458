/*
 * Holds the systolic and diastolic pressures of a mini checkup's cuff reading;
 * MiniCheckupManualData refers to it through setBpAirPump.
 */
package com.evmero.protocol.model.datas;

/**
 * A mini checkup's cuff blood pressure (mmHg).
 */
public class MiniCheckupBPAirPump {
    private int systolicBloodPressure;
    private int diastolicBloodPressure;

    public void setSystolicBloodPressure(int systolicBloodPressure) {
        this.systolicBloodPressure = systolicBloodPressure;
    }

    public void setDiastolicBloodPressure(int diastolicBloodPressure) {
        this.diastolicBloodPressure = diastolicBloodPressure;
    }
}
