/*
 * Receives MET detection updates: progress with a fractional MET value, a failure state, or stop.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.enums.MetDetectState

interface IMetDetectListener {

    fun onDetectFailed(detectState: MetDetectState)

    fun onMetDetect(progress: Int, met: Float)

    fun onDetectStop()
}
