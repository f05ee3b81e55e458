package com.evmero.protocol.model.datas;

/**
 * A stored body temperature (°C) with the base (skin) temperature.
 */
public class BodyTemperatureManualData extends BaseManualData {
    private float baseTemperature;
    private float temperature;

    public void setBaseTemperature(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }
}
