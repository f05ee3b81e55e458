/*
 * Decodes a byte into a health light mode: off, slow flash, continuous flash or always on.
 */
package com.evmero.protocol.model.enums

enum class EHealthLightStatus(val tag: Byte, val des: String) {
    OFF(0, "关闭"),
    SLOW_FLASH(1, "慢闪"),
    RAPID_FLASHING(2, "连续闪"),
    ALWAYS_ON(3, "常亮");

    companion object {
        fun getStatusWithCMD(tag: Byte): EHealthLightStatus? {
            // Tags outside 0..3 give null.
            return entries.firstOrNull { it.tag == tag }
        }
    }
}
