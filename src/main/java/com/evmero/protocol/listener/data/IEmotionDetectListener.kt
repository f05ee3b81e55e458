/*
 * Receives emotion detection updates: progress with an emotion value, a failure state, or stop.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.enums.EmotionDetectState

interface IEmotionDetectListener {

    fun onDetectFailed(detectState: EmotionDetectState)

    fun onEmotionDetect(progress: Int, emotion: Int)

    fun onDetectStop()
}
