// Stands in for the app's push-message receiver (Firebase Cloud Messaging is not served here): band events pushed while the app sleeps wait here until wakeApp hands them on.
package com.sellero.health

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentLinkedQueue

object WristFCMService {
    private val buffered = ConcurrentLinkedQueue<Pair<String, WritableMap>>()

    /** A pushed band event, kept until the app wakes. */
    fun onMessageReceived(event: String, payload: WritableMap) {
        buffered.add(event to payload)
    }

    /** Emits every buffered event to JS, oldest first. */
    fun forwardBufferedEvents(context: ReactApplicationContext) {
        while (true) {
            val (event, payload) = buffered.poll() ?: return
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, payload)
        }
    }
}
