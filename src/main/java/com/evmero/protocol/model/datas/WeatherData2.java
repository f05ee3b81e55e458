package com.evmero.protocol.model.datas;

/**
 * The current weather for bands that take only that: time, temperature in °F and °C, weather
 * code, UV index and the crc of the update.
 */
public class WeatherData2 {
    private final TimeData timeData;
    private final int temperatureF;
    private final int temperatureC;
    private final int weather;
    private final int uv;
    private final int crc;

    public WeatherData2(TimeData timeData, int temperatureF, int temperatureC, int weather, int uv, int crc) {
        this.timeData = timeData;
        this.temperatureF = temperatureF;
        this.temperatureC = temperatureC;
        this.weather = weather;
        this.uv = uv;
        this.crc = crc;
    }

    public TimeData getTimeData() {
        return timeData;
    }

    public int getTemperatureF() {
        return temperatureF;
    }

    public int getTemperatureC() {
        return temperatureC;
    }

    public int getWeather() {
        return weather;
    }

    public int getUv() {
        return uv;
    }

    public int getCrc() {
        return crc;
    }
}
