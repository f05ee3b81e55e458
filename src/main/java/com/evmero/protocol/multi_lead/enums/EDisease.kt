/*
 * Maps numeric disease codes 1 to 40 to enum constants, each with a display description. Lookups
 * go by code through a prebuilt map, by bit position in a mask, or by exact description. The code
 * values are contiguous, so the bitmask decoder can use value minus one as the bit index, and Gson
 * writes and reads each constant as its code string.
 */
package com.evmero.protocol.multi_lead.enums

import com.google.gson.annotations.SerializedName

enum class EDisease(
    @SerializedName("value") val value: Int,
    val description: String
) {
    /**
     * The SerializedName on each constant makes Gson write and read the constant as its code
     * string, e.g. "1", not as its Kotlin name.
     */
    @SerializedName("1") AtrialPrematureBeat(1, "房性早搏"),
    @SerializedName("2") PrematureContractions(2, "房室节期前收缩"),
    @SerializedName("3") VentricularPrematureBeatType1(3, "1型室性早搏"),
    @SerializedName("4") VentricularPrematureBeatType2(4, "2型室性早搏"),
    @SerializedName("5") EarlyVentricularPrematureBeatType1(5, "早期1型室性早搏"),
    @SerializedName("6") EarlyVentricularPrematureBeatType2(6, "早期2型室性早搏"),
    @SerializedName("7") RonTType1(7, "RonT1型室性早搏"),
    @SerializedName("8") RonTType2(8, "RonT2型室性早搏"),
    @SerializedName("9") MultifocalVentricularPrematureBeat(9, "多源性室性早搏"),
    @SerializedName("10") AtrialFibrillationCoarse(10, "房颤--粗"),
    @SerializedName("11") AtrialFibrillationFine(11, "房颤--细"),
    @SerializedName("12") AtrialFlutter(12, "房扑"),
    @SerializedName("13") AtrialTachycardia(13, "房性心动过速"),
    @SerializedName("14") ParoxysmalSupraventricularTachycardia(14, "室性心动过速"),
    @SerializedName("15") SupraventricularTachycardia(15, "室上性心动过速"),
    @SerializedName("16") SinusArrhythmia(16, "窦性心律失常"),
    @SerializedName("17") MissedBeat(17, "漏博"),
    @SerializedName("18") JunctionalRhythm(18, "房室交界性心率"),
    @SerializedName("19") Bigeminy(19, "二联律"),
    @SerializedName("20") Trigeminy(20, "三联律"),
    @SerializedName("21") VentricularFibrillation(21, "心室颤动"),
    @SerializedName("22") Asystole(22, "停博"),
    @SerializedName("23") FirstDegreeAVBlock(23, "I 度传导阻滞"),
    @SerializedName("24") SecondDegreeAVBlock(24, "II 度传导阻滞"),
    @SerializedName("25") ThirdDegreeAVBlock(25, "III 度传导阻滞"),
    @SerializedName("26") RightBundleBranchBlock(26, "右束支传导阻滞"),
    @SerializedName("27") LeftBundleBranchBlock(27, "左束支传导阻滞"),
    @SerializedName("28") LAFB(28, "左前分支传导阻滞"),
    @SerializedName("29") LPFB(29, "左后分支传导阻滞"),
    @SerializedName("30") wpw(30, "预激综合征"),
    @SerializedName("31") atrialEscape(31, "房性逸搏"),
    @SerializedName("32") ventilationEscape(32, "室性逸搏"),
    @SerializedName("33") junctionalEscape(33, "交界性逸搏"),
    @SerializedName("34") lmyocardialInfarction1(34, "心肌梗死(损伤型)"),
    @SerializedName("35") lmyocardialInfarction2(35, "心肌梗死(缺血型)"),
    @SerializedName("36") lmyocardialInfarction3(36, "心肌梗死(坏死型)"),
    @SerializedName("37") ventricularHypertrophy(37, "心室肥大"),
    @SerializedName("38") atrialHypertrophy(38, "心房肥大"),
    @SerializedName("39") myocardialIschemia(39, "心肌缺血"),
    @SerializedName("40") ventricularFlutter(40, "室扑");


    override fun toString(): String {
        return "EDisease(value=$value, description='$description')"
    }

    companion object {
        /**
         * The map is built once when the companion loads, keyed by value; the codes are distinct,
         * so no entry is overwritten.
         */
        private val valueMap: Map<Int, EDisease> = values().associateBy { it.value }

        /**
         * Returns null for codes outside 1 to 40, e.g. 0 or 41.
         */
        fun fromValue(value: Int): EDisease? = valueMap[value]

        /**
         * 通过位掩码获取对应的 EDisease 列表
         *
         * @param bitMask 位掩码，第 (value - 1) 位为 1 表示包含对应的 EDisease
         * @return 包含 EDisease 的 List
         */
        fun getDiseasesFromBitMask(bitMask: Long): List<EDisease> {
            // Walks the constants in declaration order, so the result is sorted by code. Bit n
            // (counting from 0) selects code n + 1. For example, a mask of 5 (binary 101) sets
            // bits 0 and 2, giving AtrialPrematureBeat and VentricularPrematureBeatType1. A mask
            // of 0 yields an empty list.
            val result = mutableListOf<EDisease>()
            for (disease in EDisease.values()) {
                // The highest code is 40, so the shift reaches at most bit 39 and stays inside the
                // Long. Set bits at 40 and above match no constant and are ignored.
                if (bitMask and (1L shl (disease.value - 1)) != 0L) {
                    result.add(disease)
                }
            }
            return result
        }

        /**
         * 通过字符串描述获取对应的 EDisease
         *
         * @param description 描述字符串
         * @return 对应的 EDisease，如果找不到则返回 null
         */
        fun fromDescription(description: String): EDisease? {
            // Linear scan with exact, case-sensitive equality; the first constant whose
            // description matches is returned.
            for (disease in EDisease.values()) {
                if (disease.description == description) {
                    return disease
                }
            }
            return null
        }

    }


}
