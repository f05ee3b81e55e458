/*
 * Adds one stress reading, kept as an int, to the stored measurement fields of BaseManualData.
 */
package com.evmero.protocol.model.datas;

/**
 * A stored stress value.
 */
public class PressureManualData extends BaseManualData {
    private int pressure;

    public int getPressure() {
        return pressure;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }
}
