/*
 * Runs a quick blood-oxygen measurement on a Handler, coordinated through Ref objects shared with
 * the module and OxygenWindowTask: finished, the latest value with its two timestamps, and
 * started. The task waits for health, manual and sport syncs to end, then waits for real-time
 * heart measurement to stop, and only then sends the start command. Every exit passes through
 * measureBloodOxygenFinish with a reason string, and device callbacks are re-posted to the handler
 * before they read or change the shared Refs.
 */
package com.sellero.health

import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Promise
import com.evmero.protocol.model.datas.Spo2hData
import com.evmero.protocol.model.enums.EDeviceStatus
import com.evmero.protocol.model.enums.ESPO2HStatus
import kotlin.jvm.internal.Ref

/**
 * The task posts this with a 5000 ms delay, and it ends the measurement as start_timeout unless
 * the start path removes it first.
 */
private fun onOxygenStartTimeout(
  handler: Handler,
  finished: Ref.BooleanRef,
  module: HBandModule,
  oxygenValue: Ref.IntRef,
  lastValueElapsed: Ref.LongRef,
  started: Ref.BooleanRef,
  connectionRevision: Int,
  quickRevision: Int,
  mac: String,
  promise: Promise,
  recordedAtMs: Ref.LongRef
) {
  module.measureBloodOxygenFinish(
    finished,
    handler,
    oxygenValue,
    lastValueElapsed,
    started,
    connectionRevision,
    quickRevision,
    mac,
    promise,
    recordedAtMs,
    "start_timeout",
    "手表未响应测量指令，请稍后重试"
  )
}

/**
 * Waits for the running syncs to finish, then starts a quick SpO2 measurement. finished marks the
 * measurement as finished, and every callback checks it first.
 */
class OxygenMeasureTask internal constructor(
  private val finished: Ref.BooleanRef,
  private val module: HBandModule,
  private val deadline: Long,
  private val handler: Handler,
  private val connectionRevision: Int,
  private val quickRevision: Int,
  private val mac: String,
  private val oxygenValue: Ref.IntRef,
  private val lastValueElapsed: Ref.LongRef,
  private val started: Ref.BooleanRef,
  private val promise: Promise,
  private val recordedAtMs: Ref.LongRef
): Runnable {
  override fun run() {
    // Each re-run checks finished first, so a retry that was posted before another path finished
    // the measurement does nothing.
    if (finished.element) return
    // If the module no longer matches the connection and quick revisions and the MAC this task was
    // built with, the measurement ends as disconnected.
    if (!module.measureBloodOxygenSameConnection(connectionRevision, quickRevision, mac)) {
      module.measureBloodOxygenFinish(
        finished,
        handler,
        oxygenValue,
        lastValueElapsed,
        started,
        connectionRevision,
        quickRevision,
        mac,
        promise,
        recordedAtMs,
        "disconnected",
        "手表连接已断开"
      )
      return
    }
    if (module.healthSyncInFlight.get() || module.manualSyncInFlight.get() || module.sportReadInFlight.get()) {
      // deadline is on the elapsedRealtime clock. If a sync is still running past it,
      // the measurement ends as sync_timeout; otherwise it retries every 200 ms.
      if (SystemClock.elapsedRealtime() >= deadline) {
        module.measureBloodOxygenFinish(
          finished,
          handler,
          oxygenValue,
          lastValueElapsed,
          started,
          connectionRevision,
          quickRevision,
          mac,
          promise,
          recordedAtMs,
          "sync_timeout",
          "同步尚未结束，请稍后重试"
        )
      } else {
        handler.postDelayed(this, 200)
      }
      return
    }
    // The Runnable is built but not posted yet; keeping the reference lets the start path cancel
    // this exact Runnable with removeCallbacks.
    val startTimeout = Runnable {
      onOxygenStartTimeout(
        handler,
        finished,
        module,
        oxygenValue,
        lastValueElapsed,
        started,
        connectionRevision,
        quickRevision,
        mac,
        promise,
        recordedAtMs
      )
    }
    handler.postDelayed(startTimeout, 5000)
    // The 5000 ms timer is armed before the wait for real-time heart to stop, so a wait that never
    // calls back still ends the measurement.
    module.runAfterRealtimeHeartStops {
      handler.post {
        // Another path, such as the start timeout, may have finished the measurement during the
        // wait.
        if (finished.element) return@post
        if (module.measureBloodOxygenSameConnection(connectionRevision, quickRevision, mac)) {
          // Once started, the measurement window is capped at 60 s. It then finishes as
          // window_completed with whatever value oxygenValue holds.
          handler.removeCallbacks(startTimeout)
          // started is set before the command is sent, so every later finish call sees it as true.
          started.element = true
          handler.postDelayed(
            {
              module.measureBloodOxygenFinish(
                finished,
                handler,
                oxygenValue,
                lastValueElapsed,
                started,
                connectionRevision,
                quickRevision,
                mac,
                promise,
                recordedAtMs,
                "window_completed"
              )
            },
            60_000
          )
          try {
            Log.i("HBandModule", "oxygen quick measurement command started")
            module.manager.startDetectSPO2H(
              { code ->
                handler.post {
                  // A zero code counts as accepted. A non-zero code ends the measurement as
                  // start_failed, unless it has already finished.
                  if (!finished.element && code != 0) {
                    module.measureBloodOxygenFinish(
                      finished,
                      handler,
                      oxygenValue,
                      lastValueElapsed,
                      started,
                      connectionRevision,
                      quickRevision,
                      mac,
                      promise,
                      recordedAtMs,
                      "start_failed",
                      "手表未接受血氧测量指令"
                    )
                  }
                }
              },
              { spo2hData: Spo2hData ->
                spo2hData.let {
                  // The sample's fields are copied on the calling thread, so the posted block uses
                  // these values and does not read the object later.
                  val value = it.value
                  val deviceState = it.deviceState
                  val spState = it.spState
                  val progress = it.checkingProgress
                  handler.post {
                    if (finished.element) return@post
                    // A sample from a connection other than the one this task was built for is
                    // ignored, not treated as an end.
                    if (!module.measureBloodOxygenSameConnection(
                        connectionRevision,
                        quickRevision,
                        mac
                      )
                    ) return@post
                    Log.i(
                      "HBandModule",
                      "oxygen quick sample: value=$value state=$deviceState spState=$spState progress=$progress"
                    )
                    // Maps device states that rule out a reading to a user-facing message, and
                    // null means the sample can be used. The checks run in order, so NOT_SUPPORT
                    // wins over any device state.
                    val message = when {
                      spState == ESPO2HStatus.NOT_SUPPORT -> "当前手表不支持快速血氧测量"
                      deviceState == EDeviceStatus.UNPASS_WEAR -> "请戴好手表并保持静止后重试"
                      deviceState == EDeviceStatus.CHARG_LOW -> "手表电量过低，请充电后重试"
                      deviceState == EDeviceStatus.CHARGING -> "请取下充电器并戴好手表后重试"
                      deviceState == EDeviceStatus.BUSY ||
                        deviceState == EDeviceStatus.DETECT_HEART ||
                        deviceState == EDeviceStatus.DETECT_BP ||
                        deviceState == EDeviceStatus.DETECT_FTG ||
                        deviceState == EDeviceStatus.DETECT_PPG ||
                        deviceState == EDeviceStatus.DETECT_AUTO_FIVE -> "手表正在进行其他测量，请稍后重试"
                      // CLOSE counts as a stop only when the device is not in FINISH; CLOSE with
                      // FINISH falls through to the completion check below.
                      deviceState == EDeviceStatus.KEEP_QUIT ||
                        (spState == ESPO2HStatus.CLOSE && deviceState != EDeviceStatus.FINISH) ->
                        "手表已停止测量，本次未保存结果"
                      else -> null
                    }
                    if (message != null) {
                      module.measureBloodOxygenFinish(
                        finished,
                        handler,
                        oxygenValue,
                        lastValueElapsed,
                        started,
                        connectionRevision,
                        quickRevision,
                        mac,
                        promise,
                        recordedAtMs,
                        "device_error",
                        message
                      )
                      return@post
                    }
                    // Only readings from 50 to 100 taken in FREE, DETECT_SP or FINISH are kept.
                    // For example, 97 in DETECT_SP is stored, while 0 or 120 is ignored and the
                    // last good value stays.
                    if (value in 50..100 && (
                        deviceState == EDeviceStatus.FREE ||
                          deviceState == EDeviceStatus.DETECT_SP ||
                          deviceState == EDeviceStatus.FINISH
                      )) {
                      oxygenValue.element = value
                      recordedAtMs.element = System.currentTimeMillis()
                      lastValueElapsed.element = SystemClock.elapsedRealtime()
                    }
                    // Progress of 100 or more finishes the measurement even without a FINISH
                    // state, with whatever value the last accepted sample stored.
                    if (deviceState == EDeviceStatus.FINISH || progress >= 100) {
                      module.measureBloodOxygenFinish(
                        finished,
                        handler,
                        oxygenValue,
                        lastValueElapsed,
                        started,
                        connectionRevision,
                        quickRevision,
                        mac,
                        promise,
                        recordedAtMs,
                        "device_completed"
                      )
                    }
                  }
                }
              }
            )
          } catch (e: Exception) {
            // An exception thrown by startDetectSPO2H ends the measurement as start_failed with a
            // retry message.
            module.measureBloodOxygenFinish(
              finished,
              handler,
              oxygenValue,
              lastValueElapsed,
              started,
              connectionRevision,
              quickRevision,
              mac,
              promise,
              recordedAtMs,
              "start_failed",
              "血氧测量启动失败，请重试"
            )
          }
        } else {
          // When the connection changed during the wait, nothing is sent here, and the pending
          // start timeout is left in place to end the measurement.
          return@post
        }
      }
    }
  }
}
