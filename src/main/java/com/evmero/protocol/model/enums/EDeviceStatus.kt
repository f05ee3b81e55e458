package com.evmero.protocol.model.enums

/**
 * What the band is doing when it reports a measurement step.
 */
enum class EDeviceStatus {
    FREE,
    BUSY,
    FINISH,
    CHARG_LOW,
    CHARGING,
    UNPASS_WEAR,
    DETECT_HEART,
    DETECT_BP,
    DETECT_FTG,
    DETECT_PPG,
    DETECT_AUTO_FIVE,
    DETECT_SP,
    KEEP_QUIT
}
