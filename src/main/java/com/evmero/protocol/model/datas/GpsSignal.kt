package com.evmero.protocol.model.datas

/**
 * GPS signal strength during a sport.
 */
enum class GpsSignal {
    NONE
}
