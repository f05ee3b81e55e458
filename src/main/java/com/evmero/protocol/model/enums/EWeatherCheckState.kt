/*
 * Names the stages and outcomes of a check that runs through permission, GPS, network and
 * device-connection states, each holding only a Chinese description.
 */
package com.evmero.protocol.model.enums

/**
 * The entries have no numeric code, so any mapping relies on their name or their order, and
 * reordering them changes each ordinal.
 */
enum class EWeatherCheckState(val des: String) {

    START_CHECK("开始检测"),
    PERMISSION_DISABLED("权限不可用"),
    GPS_DISABLED("gps不可用，未打开"),
    GPS_SIGNAL_WEAK("gps信号弱"),
    GPS_SIGNAL_NORMAL("gps信号一般"),
    GPS_SIGNAL_STRONG("gps信号强"),
    NETWORK_ERROR("网络连接异常"),
    GET_LOCATION_NETWORK_ERROR("获取地址名称，网络连接异常"),
    NETWORK_NORMAL("网络正常"),
    NOT_NEED_UPDATE("无需更新"),
    UPDATE_FAILED("更新失败"),
    CONNECT_DISCONNECT("设备连接断开"),
    DEVICE_DETECTING("设备测量中"),
    UPDATE_SUCCESS("无需更新"),
    ;
}
