package com.evmero.protocol.model.enums

/**
 * State of the band's blood oxygen function.
 */
enum class ESPO2HStatus {
    NOT_SUPPORT,
    OPEN,
    CLOSE
}
