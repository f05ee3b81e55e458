/*
 * Maps a device reply byte to an HRV measurement readiness state.
 */
package com.evmero.protocol.model.enums

enum class HrvDetectState(val code: Int, val des: String) {
    PROGRESS(0x00, "可用，App端仅在当前状态下走正常测量流程"),
    BUSY(0x01, "设备正在测量中，互斥，App端显示设备正忙"),
    LOW_POWER(0x02, "低电"),
    WEAR_OFF(0x03, "佩戴检测未通过");//佩戴检测未通过

    companion object {
        /**
         * Matches the byte, widened to Int, against codes 0 to 3, so any other value, including a
         * negative byte, makes !! throw NullPointerException.
         */
        fun code2State(code: Byte): HrvDetectState {
            return values().find { it.code == code.toInt() }!!
        }
    }
}
