/*
 * Mutable record of one stored glucose reading. It adds a float value and an
 * EBloodGlucoseRiskLevel to the BaseManualData time stamp and version.
 */
package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EBloodGlucoseRiskLevel;

/**
 * A stored blood glucose value (mmol/L) with its risk level.
 */
public class BloodGlucoseManualData extends BaseManualData {
    private float bloodGlucoseValue;
    /**
     * Stays null until setRisk is called, while the glucose value defaults to 0.
     */
    private EBloodGlucoseRiskLevel risk;

    public float getBloodGlucoseValue() {
        return bloodGlucoseValue;
    }

    public void setBloodGlucoseValue(float bloodGlucoseValue) {
        this.bloodGlucoseValue = bloodGlucoseValue;
    }

    public EBloodGlucoseRiskLevel getRisk() {
        return risk;
    }

    public void setRisk(EBloodGlucoseRiskLevel risk) {
        this.risk = risk;
    }
}
