/*
 * Polls every 250 ms while a heart probe runs and ends the probe with reason "disconnected" once
 * the module no longer reports the same session and address. It stops rescheduling itself when the
 * stopped flag is set or after that hand-off.
 */
package com.sellero.health

import android.os.Handler

import com.facebook.react.bridge.Promise

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

class HeartProbeWatcher(
    private val stopped: AtomicBoolean,
  private val handler: Handler,
  private val session: Int,
  private val module: HBandModule,
  private val address: String,
  private val probeState: Ref.BooleanRef,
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
    handler.postDelayed(this, 250L)
  }
}
