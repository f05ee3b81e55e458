/*
 * Runs a time-limited heart rate probe on one connection and settles a promise through the
 * module's resolveAfterStop. run returns if the probe was stopped, checks that the session and
 * address still match, and waits in 200 ms steps while a health, manual or sport sync is in
 * flight. It then schedules the timeout, starts the watcher and calls startDetectHeart. Each exit
 * path shown here, from disconnection to a received value, passes resolveAfterStop a reason string
 * along with the shared stopped, resolved, probe state and result references.
 */
package com.sellero.health

import android.os.Handler
import android.os.SystemClock
import android.util.Log

import com.facebook.react.bridge.Promise
import com.evmero.protocol.model.datas.HeartData

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

class HeartProbeRunner(
    private val stopped: AtomicBoolean,
  private val module: HBandModule,
  private val deadline: Long,
  private val handler: Handler,
  private val timeoutTask: Runnable,
  private val durationMs: Long,
  private val watcher: HeartProbeWatcher,
  private val probeState: Ref.BooleanRef,
  private val session: Int,
  private val address: String,
  private val resolved: AtomicBoolean,
  private val promise: Promise,
  private val probeResult: Ref.ObjectRef<Int?>
) : Runnable {
  override fun run() {
    if (stopped.get()) return
    if (!module.isSameConnection(session, address)) {
      module.resolveAfterStop(
        stopped,
        handler,
        probeState,
        session,
        address,
        resolved,
        promise,
        probeResult,
        "disconnected"
      )
      return
    }
    // Wait for running syncs to finish before starting the probe, until the deadline.
    if (module.healthSyncInFlight.get() ||
      module.manualSyncInFlight.get() ||
      module.sportReadInFlight.get()
    ) {
      if (SystemClock.elapsedRealtime() >= deadline) {
        module.resolveAfterStop(
          stopped,
          handler,
          probeState,
          session,
          address,
          resolved,
          promise,
          probeResult,
          "sync_timeout"
        )
      } else {
        handler.postDelayed(this, 200L)
      }
      return
    }
    // The first timeout allows durationMs plus 3 seconds for the device to answer the start
    // request. For example, a 10000 ms probe gets 13000 ms.
    handler.postDelayed(timeoutTask, durationMs + 3_000L)
      handler.postDelayed(watcher, 250L)
      // probeState is set before the start call, so it is already true on the exception path
      // below.
      probeState.element = true
    try {
      Log.i("HBandModule", "starting bounded ET650 heart probe for ${durationMs}ms")
      module.manager.startDetectHeart(
        { value: Int ->
          if (!stopped.get() && module.isSameConnection(session, address)) {
            // On an accepted start, realtimeHeartActive is marked on the module and the timeout is
            // reset to exactly durationMs from now.
            if (value == 0) {
              module.realtimeHeartActive = true
              handler.removeCallbacks(timeoutTask)
              handler.postDelayed(timeoutTask, durationMs)
            } else {
              Log.w("HBandModule", "ET650 heart probe start failed: $value")
              module.resolveAfterStop(
                stopped,
                handler,
                probeState,
                session,
                address,
                resolved,
                promise,
                probeResult,
                "start_failed"
              )
            }
          }
        },
        { data: HeartData ->
          if (!stopped.get() && module.isSameConnection(session, address)) {
            val heartRate = data.getData()
            Log.i("HBandModule", "bounded ET650 heart probe callback: $data")
            // Readings outside 20..255 are ignored and the probe keeps waiting. The first in-range
            // value is stored, emitted and ends the probe.
            if (heartRate in 20..255) {
              probeResult.element = heartRate
              module.emitHealthSample("HEART_RATE", heartRate.toDouble(), "bpm")
              module.resolveAfterStop(
                stopped,
                handler,
                probeState,
                session,
                address,
                resolved,
                promise,
                probeResult,
                "value_received"
              )
            }
          }
        }
      )
    } catch (error: Exception) {
      Log.w("HBandModule", "ET650 heart probe exception", error)
      module.resolveAfterStop(
        stopped,
        handler,
        probeState,
        session,
        address,
        resolved,
        promise,
        probeResult,
        "exception"
      )
    }
  }
}
