/*
 * Tags ADC data as absent, filtered or original using one byte.
 */
package com.evmero.protocol.model.enums

enum class EAdcType(val tag: Byte) {
    NO_ADC_DATA(0x00),
    ADC_DATA_FILTERING(0x01),
    ADC_DATA_ORIGINAL(0x02)

}
