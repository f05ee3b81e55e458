/*
 * Describes the weather for one three-hour slot: temperatures in both scales, a numeric weather
 * state, UV level, wind and visibility, keyed by a flag copied from the timestamp. Slots sort by
 * their date-and-clock string. toDes renders one readable line, mapping the state code to text
 * through getWeatherDes.
 */
package com.evmero.protocol.model.datas.weather

import com.evmero.protocol.model.datas.TimeData

class WeatherEvery3Hour : Comparable<Any> {
    //每3个小时天气
    //0 晴
    //4 晴转多云
    //13 阴天
    //17 阵雨
    //21 雷阵雨
    //25 冰雹
    //33 小雨
    //41 中雨
    //49 大雨
    //57 暴雨
    //73 小雪
    // 85 大雪
    //101 多云

    var weatherEvery3HourFlag: String? = null
    var timeBean: TimeData? = null

    var temperatureF: Int? = 0
    var temperatureC: Int? = null
    var yellowLevel: Int? = null
    var weatherState: Int? = null
    var windLevel: String? = null //风速
    var canSeeWay: Double = 0.0  //能见度

    constructor()

    constructor(
        timeBean: TimeData?,
        temperatureF: Int?, temperatureC: Int?, yellowLevel: Int?,
        weatherState: Int?, windLevel: String?, canSeeWay: Double
    ) {
        // The flag is copied only here: the no-arg constructor leaves it null, and assigning
        // timeBean later does not update it.
        this.weatherEvery3HourFlag = timeBean?.dateAndClockForDb
        this.temperatureF = temperatureF
        this.temperatureC = temperatureC
        this.yellowLevel = yellowLevel
        this.weatherState = weatherState
        this.windLevel = windLevel
        this.canSeeWay = canSeeWay
        this.timeBean = timeBean
    }

    /**
     * Uses dateAndClockForDb, where the daily class uses toDatabaseDateString. The negated
     * comparison of other against this yields this against other, so order is ascending and null
     * timestamps sort first. A non-WeatherEvery3Hour argument throws ClassCastException.
     */
    override fun compareTo(other: Any): Int {
        var compareResult = 0
        var oTime = (other as WeatherEvery3Hour).timeBean?.dateAndClockForDb
        var nTime = timeBean?.dateAndClockForDb
        if (!oTime.equals(nTime)) {
            compareResult = compareValues(oTime, nTime)
        }
        return -compareResult
    }

    /**
     * Each code falls in the band that starts at the nearest listed lower bound. For example, 35
     * lies in 33 to 40 and gives 小雨, and 101 to 155 gives 多云. Negative codes and codes of 156 and
     * above give 未知.
     */
    fun getWeatherDes(weather: Int): String {
        if (weather >= 0 && weather < 4) {
            return "晴"
        }
        if (4 <= weather && weather < 13)
            return "晴转多云"
        if (13 <= weather && weather < 17)
            return "阴天"
        if (17 <= weather && weather < 21)
            return "阵雨"
        if (21 <= weather && weather < 25)
            return "雷阵雨"
        if (25 <= weather && weather < 33)
            return "冰雹"
        if (33 <= weather && weather < 41)
            return "小雨"
        if (41 <= weather && weather < 49)
            return "中雨"
        if (49 <= weather && weather < 57)
            return "大雨"
        if (57 <= weather && weather < 73)
            return "暴雨"
        if (73 <= weather && weather < 85)
            return "小雪"
        if (85 <= weather && weather < 101)
            return "大雪"
        if (101 <= weather && weather < 156)
            return "多云"
        return "未知"
    }

    /**
     * weatherState must be set, or the !! throws NullPointerException; a null timeBean prints as
     * "null" at the start of the line.
     */
    fun toDes(): String {
        return timeBean?.toFullDateTimeString() + " " + "摄氏度=$temperatureC  华氏度=$temperatureF " + "天气=" + getWeatherDes(weatherState!!) + " " +
                "紫外线强度=" + yellowLevel + " " +
                "风速=" + windLevel + " " +
                "能见度=" + canSeeWay

    }

    override fun toString(): String {
        return "WeatherEvery3Hour(weatherEvery3HourFlag=$weatherEvery3HourFlag, timeBean=$timeBean, temperatureF=$temperatureF, temperatureC=$temperatureC, yellowLevel=$yellowLevel, weatherState=$weatherState, windLevel=$windLevel, canSeeWay=$canSeeWay)\n"
    }


}
