package com.evmero.protocol.model.enums

/**
 * Which of the band's file slots a transfer goes to; code 6 (IMAGE_PUSH) takes an image file that
 * is converted before sending.
 */
enum class EUIFromType(@JvmField val code: Int) {
    CUSTOM(1),
    SERVER(2),
    A_GPS(3),
    G15_IMG_QR_CODE_APP_DOWNLOAD(4),
    G15_IMG_PROFILE(5),
    IMAGE_PUSH(6),
    G15_IMG_THEME_1(7),
    G15_IMG_THEME_2(8)
}
