/*
 * Decodes a one-byte GNSS positioning state: valid, invalid, poor-signal or no-permission, with an
 * UNKNOWN fallback.
 */
package com.evmero.protocol.model.enums

enum class EGNSSState(
    val code: Byte,
    val des: String
) {
    VALID_POSITION(0x01, "有效定位（高精度，如3D定位）"),
    INVALID_POSITION(0x02, "无效定位（搜索中/未定位）"),
    POOR_SIGNAL(0x03, "信号差/不可靠（基站定位或多径干扰）"),
    NO_PERMISSION(0x04, "无权限"),
    UNKNOWN(-1, "未知");

    companion object {

        /**
         * Compares the byte against each known code in turn; any other value, for example 0x00 or
         * 0x05, returns UNKNOWN rather than null.
         */
        fun getStateWithCMD(cmd: Byte): EGNSSState {
            if (cmd == VALID_POSITION.code) {
                return VALID_POSITION
            } else if (cmd == INVALID_POSITION.code) {
                return INVALID_POSITION
            } else if (cmd == POOR_SIGNAL.code) {
                return POOR_SIGNAL
            } else if (cmd == NO_PERMISSION.code) {
                return NO_PERMISSION
            }
            return UNKNOWN
        }
    }
}
