/*
 * Enumerates the six limb leads with numeric codes 1 to 6 and display descriptions, looked up by
 * code or by exact description.
 */
package com.evmero.protocol.multi_lead.enums

/**
 * 导联 ENUM
 */
enum class ELeadFlag(val value: Int, val description: String) {
    I(1, "I导联"),
    II(2, "II导联"),
    III(3, "III导联"),
    AVR(4, "AVR导联"),
    AVL(5, "AVL导联"),
    AVF(6, "AVF导联");

    companion object {
        private val valueMap: Map<Int, ELeadFlag> = values().associateBy { it.value }

        /**
         * Returns null for any code outside 1 to 6.
         */
        fun fromValue(value: Int): ELeadFlag? = valueMap[value]

        /**
         * 通过字符串描述获取对应的 ELeadFlag
         *
         * @param description 描述字符串
         * @return 对应的 ELeadFlag，如果找不到则返回 null
         */
        fun fromDescription(description: String): ELeadFlag? {
            // Exact string comparison in declaration order; returns null when nothing matches.
            for (flag in ELeadFlag.values()) {
                if (flag.description == description) {
                    return flag
                }
            }
            return null
        }


    }
}
