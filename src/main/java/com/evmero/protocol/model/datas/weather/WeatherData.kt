/*
 * Holds one city's weather record: a crc value, city name, source, a timestamp and two optional
 * forecast lists, one per three hours and one per day. Records sort by the timestamp's database
 * date string, so a list of them can be put in date-string order.
 */
package com.evmero.protocol.model.datas.weather

import com.evmero.protocol.model.datas.TimeData

class WeatherData : Comparable<Any> {

    var crc: Int? = 0//存这条数据的crc值
    var cityName: String? = null //所在城市名
    var source: Int? = null
    var timeBean: TimeData? = null

    var weatherEvery3HourList: List<WeatherEvery3Hour>? = null//每三个小时的天气
    var weatherEverdayList: List<WeatherEveryDay>? = null//每天的天气

    constructor()

    constructor(
        crc: Int?, cityName: String?, source: Int?, timeBean: TimeData?,
        weatherEvery3HourList: List<WeatherEvery3Hour>?, weatherEveryDayList: List<WeatherEveryDay>?
    ) {
        this.crc = crc
        this.cityName = cityName
        this.source = source
        this.timeBean = timeBean
        this.weatherEvery3HourList = weatherEvery3HourList
        this.weatherEverdayList = weatherEveryDayList
    }

    /**
     * Negating the comparison of other against this gives the sign of this against other, so order
     * is ascending by date string. A null timestamp counts as smaller and sorts first, and a
     * non-WeatherData argument throws ClassCastException.
     */
    override fun compareTo(other: Any): Int {
        var compareResult = 0
        var oTime = (other as WeatherData).timeBean?.toDatabaseDateString()
        var nTime = timeBean?.toDatabaseDateString()
        if (!oTime.equals(nTime)) {
            compareResult = compareValues(oTime, nTime)
        }
        return -compareResult
    }

    override fun toString(): String {
        return "WeatherBeanKt(crc=$crc, cityName='$cityName', source=$source, \ntimeBean=$timeBean, \nweatherEvery3HourList=$weatherEvery3HourList, \nweatherEverdayList=$weatherEverdayList)"
    }
}
