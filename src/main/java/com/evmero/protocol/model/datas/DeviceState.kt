package com.evmero.protocol.model.datas

/**
 * The band's state during a sport.
 */
enum class DeviceState {
    NORMAL
}
