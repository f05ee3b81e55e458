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
        int uvIndex,
        int weatherState,
        int windScale,
        double visibilityMeters
    ) {
        // windScale must be in 0..17. The label repeats it as "w-w", e.g. 5 gives "5-5".
        if (windScale < 0 || windScale >= 18) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The first clause rejects NaN and infinities; the value must lie in 0..65535.
        if (!(java.lang.Math.abs(visibilityMeters) <= Double.MAX_VALUE) || !(0.0 <= visibilityMeters) || !(visibilityMeters <= 65535.0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The rounded value is divided by 1000, then nudged up one ulp with nextUp.
        double visibilityKm = java.lang.Math.nextUp(MathKt.roundToInt(visibilityMeters) / 1000.0);
        return new WeatherEvery3Hour(
            timeData,
            tempF,
            tempC,
            uvIndex,
            weatherState,
            (windScale + "-" + windScale),
            visibilityKm
        );
    }

    public static WeatherEveryDay everyDay(
        TimeData timeData,
        int tempMaxC,
        int tempMinC,
        int uvIndex,
        int dayState,
        int nightState,
        int windScale,
        double visibilityMeters
    ) {
        // The minimum may equal but not exceed the maximum; windScale must be in 0..17.
        if (tempMinC > tempMaxC || windScale < 0 || windScale >= 18) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(java.lang.Math.abs(visibilityMeters) <= Double.MAX_VALUE) || !(0.0 <= visibilityMeters) || !(visibilityMeters <= 65535.0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Fahrenheit is C×1.8+32 before rounding, e.g. 25 °C gives 77.0.
        return new WeatherEveryDay(
            timeData,
            MathKt.roundToInt(tempMaxC * 1.8 + 32),
            MathKt.roundToInt(tempMinC * 1.8 + 32),
            tempMaxC,
            tempMinC,
            uvIndex,
            dayState,
            nightState,
            (windScale + "-" + windScale),
            java.lang.Math.nextUp(MathKt.roundToInt(visibilityMeters) / 1000.0)
        );
    }
}
