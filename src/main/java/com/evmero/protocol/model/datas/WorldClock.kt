/*
 * World clock entry; isOpen sits outside the constructor, so equality ignores it.
 */
package com.evmero.protocol.model.datas

/**
 * 世界表
 */
data class WorldClock(var id: Int, var timeZone: Int, var timeZoneName: String, var genericTimeZoneName: String = "") {
    var isOpen = false
}
