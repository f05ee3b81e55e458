package com.evmero.protocol.model.enums

/**
 * The temperature unit the band shows weather in.
 */
enum class EWeatherType {
    C
}
