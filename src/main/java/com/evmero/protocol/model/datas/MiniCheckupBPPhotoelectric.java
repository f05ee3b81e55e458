/*
 * Holds the systolic and diastolic pressures of a mini checkup's optical reading, kept apart from
 * the cuff reading in MiniCheckupManualData's bpPhotoelectric field.
 */
package com.evmero.protocol.model.datas;

/**
 * A mini checkup's optical blood pressure (mmHg).
 */
public class MiniCheckupBPPhotoelectric {
    private int systolicBloodPressure;
    private int diastolicBloodPressure;

    public void setSystolicBloodPressure(int systolicBloodPressure) {
        this.systolicBloodPressure = systolicBloodPressure;
    }

    public void setDiastolicBloodPressure(int diastolicBloodPressure) {
        this.diastolicBloodPressure = diastolicBloodPressure;
    }
}
