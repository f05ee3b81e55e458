package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EWeatherOprateStatus;

/**
 * The band's answer to a weather write, with the crc of the update it refers to.
 */
public class WeatherStatusData {
    private final EWeatherOprateStatus oprate;
    private final int crc;

    public WeatherStatusData(EWeatherOprateStatus oprate, int crc) {
        this.oprate = oprate;
        this.crc = crc;
    }

    public EWeatherOprateStatus getOprate() {
        return oprate;
    }

    public int getCrc() {
        return crc;
    }
}
