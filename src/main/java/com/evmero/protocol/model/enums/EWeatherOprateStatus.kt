package com.evmero.protocol.model.enums

/**
 * The band's answer to a weather setting (status) or weather content write.
 */
enum class EWeatherOprateStatus {
    SETTING_STATUS_SUCCESS,
    SETTING_STATUS_FAIL,
    SETTING_CONTENT_SUCCESS,
    SETTING_CONTENT_FAIL
}
