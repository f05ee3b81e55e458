/*
 * Adds one fatigue reading, kept as an int, to what BaseManualData carries for a stored
 * measurement.
 */
package com.evmero.protocol.model.datas;

/**
 * A stored fatigue value.
 */
public class FatigueManualData extends BaseManualData {
    private int fatigue;

    public int getFatigue() {
        return fatigue;
    }

    public void setFatigue(int fatigue) {
        this.fatigue = fatigue;
    }
}
