package com.evmero.protocol.model.settings;

import com.evmero.protocol.model.enums.EWeatherType;

/**
 * Turns the band's weather on or off for an update with the given crc, in a temperature unit.
 */
public class WeatherStatusSetting {
    private int crc;
    private boolean open;
    private EWeatherType eWeather;

    public int getCrc() {
        return crc;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public EWeatherType geteWeather() {
        return eWeather;
    }

    public void seteWeather(EWeatherType eWeather) {
        this.eWeather = eWeather;
    }
}
