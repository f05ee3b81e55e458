/*
 * Maps a movement status byte to walking, running or rest.
 */
package com.evmero.protocol.model.enums

enum class ESportStatus(val tag: Byte, val des: String) {
    UNKNOWN(0x00, "未知"),
    WALK(0x01, "走路"),
    RUNNING(0x02, "跑步"),
    REST(0x03, "静息"),
    ;

    companion object {
        /**
         * Searches the entries by tag, so an unlisted tag such as 0x05 returns UNKNOWN, the same
         * as 0x00.
         */
        fun getStatusByTag(tag: Byte): ESportStatus {
            return entries.firstOrNull {
                it.tag == tag
            } ?: UNKNOWN
        }
    }

}
