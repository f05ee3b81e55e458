package com.evmero.protocol.model.enums

/**
 * Why a file transfer to the band failed.
 */
enum class EUiUpdateError {
    INTO_UPDATE_MODE_FAIL,
    FILE_LENGTH_NOT_4_POWER,
    CHECK_CRC_FAIL,
    LISTENTER_IS_NULL,
    FILE_UNEXIST,
    NEED_READ_BASE_INFO,
    APP_CRC_SAME_DEVICE_CRC,
    LOW_BATTERY
}
