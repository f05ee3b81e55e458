package com.evmero.protocol.model.enums

/**
 * The state of the link to the band.
 */
enum class ConnectStateEnum {
    CONNECTED,
    DISCONNECTED
}
