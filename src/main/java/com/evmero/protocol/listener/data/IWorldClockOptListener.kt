/*
 * Reports world clock reads and edits. Successes carry a crc value, while failures carry only the
 * operation that failed.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.datas.WorldClock

interface IWorldClockOptListener : IListener {
    fun onWorldClockReadSuccess(worldClock: List<WorldClock>, crc: Int)

    fun onWorldClockOptSuccess(opt: WorldClockOpt, crc: Int)

    fun onWorldClockOptFailed(opt: WorldClockOpt)

    /**
     * Tells the success and failure callbacks which operation they refer to, with READ covering
     * the read case.
     */
    enum class WorldClockOpt {
        READ,
        ADD,
        MOVE,
        DELETE,
        DELETE_BY_DEVICE
    }
}
