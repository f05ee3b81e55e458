package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.WeatherStatusData;

/**
 * The band's answer to a weather setting or weather content write.
 */
public interface IWeatherStatusDataListener {
    void onWeatherDataChange(WeatherStatusData weatherStatusData);
}
