/*
 * Describes one day's forecast: high and low temperatures in both scales, separate day and night
 * weather codes, UV level, wind and visibility, keyed by a flag copied from the timestamp. Days
 * sort by their database date string. toDes renders both codes as text through getWeatherDes, so
 * both must be set before it is called.
 */
package com.evmero.protocol.model.datas.weather

import com.evmero.protocol.model.datas.TimeData

class WeatherEveryDay : Comparable<Any> {
    //每天天气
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

    var weatherEveryDayFlag: String? = null
    var timeBean: TimeData? = null

    /**
     * temperatureMaxF defaults to 0 while the other temperatures default to null, so an unset high
     * Fahrenheit prints as 0 rather than null.
     */
    var temperatureMaxF: Int? = 0
    var temperatureMinF: Int? = null
    var temperatureMaxC: Int? = null
    var temperatureMinC: Int? = null
    var yellowLevel: Int? = null
    var weatherStateWhiteDay: Int? = null//天气状态 白天
    var weatherStateNightDay: Int? = null//天气状态 夜间
    var windLevel: String? = null //风速
    var canSeeWay: Double = 0.0  //能见度

    constructor()

    constructor(
        timeBean: TimeData?,
        temperatureMaxF: Int?, temperatureMinF: Int?, temperatureMaxC: Int?, temperatureMinC: Int?,
        yellowLevel: Int?, weatherStateWhiteDay: Int?, weatherStateNightDay: Int?, windLevel: String?, canSeeWay: Double
    ) {
        // The flag takes timeBean's date-and-clock string, not the date string used for sorting.
        // The no-arg constructor leaves it null, and later changes to timeBean leave it unchanged.
        this.weatherEveryDayFlag = timeBean?.dateAndClockForDb
        this.timeBean = timeBean
        this.temperatureMaxF = temperatureMaxF
        this.temperatureMinF = temperatureMinF
        this.temperatureMaxC = temperatureMaxC
        this.temperatureMinC = temperatureMinC
        this.yellowLevel = yellowLevel
        this.weatherStateWhiteDay = weatherStateWhiteDay
        this.weatherStateNightDay = weatherStateNightDay
        this.windLevel = windLevel
        this.canSeeWay = canSeeWay
    }

    /**
     * Negating the comparison of other against this gives this against other, so days run in
     * ascending string order with null timestamps first. Two days with equal date strings compare
     * as 0. A non-WeatherEveryDay argument throws ClassCastException.
     */
    override fun compareTo(other: Any): Int {
        var compareResult = 0
        var oTime = (other as WeatherEveryDay).timeBean?.toDatabaseDateString()
        var nTime = timeBean?.toDatabaseDateString()
        if (!oTime.equals(nTime)) {
            compareResult = compareValues(oTime, nTime)
        }
        return -compareResult
    }

    /**
     * Codes map to bands by their lower bounds; for example, 60 lies in 57 to 72 and gives 暴雨.
     * Anything below 0, or 156 and above, gives 未知.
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
     * Each !! throws NullPointerException when that day or night code is unset; a null timeBean
     * prints as "null" at the start.
     */
    fun toDes(): String {
        return timeBean?.toFullDateTimeString() + " " + "摄氏度=[$temperatureMinC - $temperatureMaxC] 华氏度=[$temperatureMinF - $temperatureMaxF] " + "白天天气=" + getWeatherDes(weatherStateWhiteDay!!) + " " +
                "夜间天气=" + getWeatherDes(weatherStateNightDay!!) + " " +
                "紫外线强度=" + yellowLevel + " " +
                "风速=" + windLevel + " " +
                "能见度=" + canSeeWay

    }

    override fun toString(): String {
        return "\nWeatherEveryDay(weatherEveryDayFlag=$weatherEveryDayFlag, timeBean=$timeBean, temperatureMaxF=$temperatureMaxF, " +
                "temperatureMinF=$temperatureMinF, temperatureMaxC=$temperatureMaxC, temperatureMinC=$temperatureMinC, " +
                "yellowLevel=$yellowLevel, weatherStateWhiteDay=$weatherStateWhiteDay, weatherStateNightDay=$weatherStateNightDay, windLevel=$windLevel, " +
                "canSeeWay=$canSeeWay)\n"
    }

}
