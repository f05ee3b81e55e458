package com.sellero.health

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

/**
 * The app's Firebase messaging service: a band event pushed while the app sleeps (data `event`, its
 * name, and `payload`, a JSON object) waits here until wakeApp hands it on.
 */
class WristFCMService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val event = message.data["event"] ?: return
        val payload = JSONObject(message.data["payload"] ?: "{}")
        buffered.add(event to Arguments.makeNativeMap(payload.keys().asSequence().associateWith(payload::get)))
    }

    companion object {
        private val buffered = ConcurrentLinkedQueue<Pair<String, WritableMap>>()

        /** Emits every buffered event to JS, oldest first. */
        fun forwardBufferedEvents(context: ReactApplicationContext) {
            while (true) {
                val (event, payload) = buffered.poll() ?: return
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, payload)
            }
        }
    }
}
