package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EBloodGlucoseRiskLevel;

/**
 * A five-minute record of the list protocols (3 and 5): the heart rates of the slot (ppgs), blood
 * glucose with its risk, blood components, stress and MET besides the common values.
 */
public class OriginData3 extends OriginData {
    private final int[] ppgs;
    public float bloodGlucose;
    private final EBloodGlucoseRiskLevel bloodGlucoseRiskLevel;
    public BloodComponent bloodComponent;
    private final Integer pressure;
    private final Float met;

    public OriginData3(TimeData mTime, int rateValue, int stepValue, double disValue, double calValue,
                       int highValue, int lowValue, int wear, double temperature, int[] ppgs,
                       float bloodGlucose, EBloodGlucoseRiskLevel bloodGlucoseRiskLevel,
                       BloodComponent bloodComponent, int pressure, float met) {
        super(mTime, rateValue, stepValue, disValue, calValue, highValue, lowValue, wear, temperature);
        this.ppgs = ppgs;
        this.bloodGlucose = bloodGlucose;
        this.bloodGlucoseRiskLevel = bloodGlucoseRiskLevel;
        this.bloodComponent = bloodComponent;
        this.pressure = pressure;
        this.met = met;
    }

    public int[] getPpgs() {
        return ppgs;
    }

    public EBloodGlucoseRiskLevel getBloodGlucoseRiskLevel() {
        return bloodGlucoseRiskLevel;
    }

    public Integer getPressure() {
        return pressure;
    }

    public Float getMet() {
        return met;
    }
}
