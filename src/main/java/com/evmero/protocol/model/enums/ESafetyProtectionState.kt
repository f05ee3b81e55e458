/*
 * Maps a status byte from the device to one of three result states, each with a Chinese
 * description, and falls back to UNKNOWN for any other byte.
 */
package com.evmero.protocol.model.enums

enum class ESafetyProtectionState(val code: Byte, val des: String) {
    SUCCESS(1, "成功"),
    WATCH_LOW_POWER(2, "手表电量过低"),//手表电量低
    LOCATION_MODULE_ERROR(3, "定位模块异常"),//定位模块异常

    UNKNOWN(-1, "未知状态");

    companion object {
        /**
         * Compares the byte with each listed code in turn, so 2 gives WATCH_LOW_POWER, while 0 or
         * 5 reach the else branch and give UNKNOWN; UNKNOWN's own code, -1, also lands there and
         * is never matched on its own.
         */
        fun getStateWithCMD(cmd: Byte): ESafetyProtectionState {
            when (cmd) {
                SUCCESS.code -> {
                    return SUCCESS
                }
                WATCH_LOW_POWER.code -> {
                    return WATCH_LOW_POWER
                }
                LOCATION_MODULE_ERROR.code -> {
                    return LOCATION_MODULE_ERROR
                }
                else -> {
                    return UNKNOWN
                }
            }
        }
    }
}
