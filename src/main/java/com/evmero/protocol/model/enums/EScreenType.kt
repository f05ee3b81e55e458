/*
 * Lists device screen shapes keyed by an integer type, with a lookup that turns a raw type into an
 * entry.
 */
package com.evmero.protocol.model.enums

enum class EScreenType(val type: Int, val typeName: String) {

    UNKNOWN(0, "未知"),


    SCREENLESS_WRISTBAND(1, "无屏手环"),//无屏手环

    RING(2, "戒指"),//戒指

    SQUARE_SCREEN(3, "方屏"),//方形屏幕

    ROUND_SCREEN(4, "圆屏"),//圆形屏幕
    ;

    companion object {
        /**
         * Returns the first entry whose type equals the input, otherwise UNKNOWN, so 0 and an
         * unlisted 7 both give UNKNOWN.
         */
        fun getEScreenType(type: Int): EScreenType {
            return entries.firstOrNull {
                it.type == type
            } ?: UNKNOWN
        }
    }

}
