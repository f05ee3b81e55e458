/*
 * Maps a device reply byte to an emotion measurement readiness state.
 */
package com.evmero.protocol.model.enums

enum class EmotionDetectState(val code: Int, val des: String) {
    PROGRESS(0x00, "可用，App端仅在当前状态下走正常测量流程"),
    BUSY(0x01, "设备正在测量其它数据，App端显示设备正忙"),
    LOW_POWER(0x02, "低电"),
    WEAR_OFF(0x04, "佩戴检测未通过");//佩戴检测未通过

    companion object {
        /**
         * Widens the byte to Int and matches it against codes 0, 1, 2 and 4, so 3 or any other
         * value makes !! throw NullPointerException.
         */
        fun code2State(code: Byte): EmotionDetectState {
            return values().find { it.code == code.toInt() }!!
        }
    }
}
