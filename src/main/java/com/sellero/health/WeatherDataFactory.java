package com.sellero.health;

import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.datas.weather.WeatherEvery3Hour;
import com.evmero.protocol.model.datas.weather.WeatherEveryDay;

import kotlin.math.MathKt;

/**
 * Factory helpers that validate their input and build the EvmeRo
 * {@link WeatherEvery3Hour} / {@link WeatherEveryDay} objects.
 */
public abstract class WeatherDataFactory {

    public static WeatherEvery3Hour every3Hour(
        TimeData timeData,
        int tempF,
        int tempC,
        int weatherCode,
        int ultraviolet,
        int hour,
        double precipitationMm
    ) {
        // hour must be in 0..17. The label repeats it as "h-h", e.g. 5 gives "5-5".
        if (hour < 0 || hour >= 18) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The first clause rejects NaN and infinities; the value must lie in 0..65535.
        if (!(java.lang.Math.abs(precipitationMm) <= Double.MAX_VALUE) || !(0.0 <= precipitationMm) || !(precipitationMm <= 65535.0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The rounded value is divided by 1000, then nudged up one ulp with nextUp.
        double precipitationCm = java.lang.Math.nextUp(MathKt.roundToInt(precipitationMm) / 1000.0);
        return new WeatherEvery3Hour(
            timeData,
            tempF,
            tempC,
            weatherCode,
            ultraviolet,
            (hour + "-" + hour),
            precipitationCm
        );
    }

    public static WeatherEveryDay everyDay(
        TimeData timeData,
        int tempMaxC,
        int tempMinC,
        int weatherCode,
        int ultraviolet,
        int sunriseHour,
        int sunsetHour,
        double precipitationMm
    ) {
        // The minimum may equal but not exceed the maximum; sunsetHour must be in 0..17.
        if (tempMinC > tempMaxC || sunsetHour < 0 || sunsetHour >= 18) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(java.lang.Math.abs(precipitationMm) <= Double.MAX_VALUE) || !(0.0 <= precipitationMm) || !(precipitationMm <= 65535.0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Fahrenheit is C×1.8+32 before rounding, e.g. 25 °C gives 77.0.
        WeatherEveryDay weatherEveryDay = new WeatherEveryDay(
            timeData,
            MathKt.roundToInt(((double) tempMaxC) * 1.8 + ((double) 32)),
            MathKt.roundToInt(((double) tempMinC) * 1.8 + ((double) 32)),
            tempMaxC,
            tempMinC,
            weatherCode,
            ultraviolet,
            sunriseHour,
            (sunsetHour + "-" + sunsetHour),
            java.lang.Math.nextUp(MathKt.roundToInt(precipitationMm) / 1000.0)
        );
        return weatherEveryDay;
    }
}
