/*
 * Starts a cuff blood pressure measurement once the watch is free, and settles a promise with the
 * outcome. run is reposted every 200 ms on the module's quick measurement handler while a health
 * or manual sync is in flight, and it fails once the deadline passes. After that it waits for
 * realtime heart detection to stop and asks the manager to start the cuff test. The shared done
 * flag lets only the first of cancellation, start answer or complete result settle the promise
 * here.
 */
package com.sellero.health

import android.os.SystemClock
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.evmero.protocol.model.datas.VPCuffBPTestData
import com.evmero.protocol.model.enums.EVPCuffBPTestStatus

import java.util.concurrent.atomic.AtomicBoolean

class CuffBloodPressureRunner(
    private val done: AtomicBoolean,
    private val promise: Promise,
    private val module: HBandModule,
    private val deadline: Long,
    private val session: Int,
    private val timeoutTask: Runnable
) : Runnable {
  override fun run() {
    // A session that has been replaced still rejects the promise as cancelled if nothing has
    // settled it yet.
    if (!module.isCuffBloodPressureCurrent(session)) {
      if (done.compareAndSet(false, true)) {
        promise.reject("HBAND_CUFF_BP_CANCELLED", "测量已取消")
      }
      return
    }
    if (module.healthSyncInFlight.get() || module.manualSyncInFlight.get()) {
      if (SystemClock.elapsedRealtime() >= deadline) {
        module.failCuffStart(done, promise, session, "手表同步尚未结束，请稍后重试测量。")
      } else {
        module.quickMeasurementHandler.postDelayed(this, 200L)
      }
      return
    }
    module.runAfterRealtimeHeartStops {
      // The session is checked again because it may have changed by the time this block runs.
      if (module.isCuffBloodPressureCurrent(session)) {
        try {
          module.manager.startDetectCuffBP(
              { code: Int ->
                if (module.isCuffBloodPressureCurrent(session)) {
                  module.quickMeasurementHandler.removeCallbacks(timeoutTask)
                  // Code 0 means the watch accepted the start, and the promise resolves then,
                  // before any result arrives. Any other code fails the start.
                  if (code == 0) {
                    if (done.compareAndSet(false, true)) {
                      promise.resolve(true)
                    }
                  } else {
                    module.failCuffStart(done, promise, session, "启动气囊血压测量失败，请检查手表佩戴和连接。")
                  }
                }
              },
              true,
              { complete: Boolean, data: VPCuffBPTestData -> onCuffTestData(complete, data) }
          )
        } catch (error: Exception) {
          module.failCuffStart(done, promise, session, error.message ?: "启动气囊测量失败")
        }
      }
    }
  }

  private fun onCuffTestData(complete: Boolean, data: VPCuffBPTestData) {
    if (!module.isCuffBloodPressureCurrent(session)) return
    Log.i(
        "HBandModule",
        "cuff BP callback: complete=$complete status=${data.getStatus()} pressure=${data.getPressureValue()} high=${data.getSbpValue()} low=${data.getDbpValue()}"
    )
    // Intermediate updates are only logged. The complete one also resolves the promise if the
    // start callback did not.
    if (!complete) return
    module.quickMeasurementHandler.removeCallbacks(timeoutTask)
    if (done.compareAndSet(false, true)) {
      promise.resolve(true)
    }
    // Only a successful status with systolic 40–250 and diastolic 30–180 is emitted. For example,
    // SUCCESS with 300/90 falls through to the generic message below.
    if (data.getStatus() == EVPCuffBPTestStatus.SUCCESS &&
        data.getSbpValue() in 40..250 &&
        data.getDbpValue() in 30..180
    ) {
      module.emitHealthSample(
          "BLOOD_PRESSURE",
          data.getSbpValue().toDouble(),
          "mmHg",
          Arguments.createMap().apply {
            putInt("systolic", data.getSbpValue())
            putInt("diastolic", data.getDbpValue())
            putInt("measurementMode", 1)
            putString("measurementMethod", "AIR_CUFF")
          }
      )
      module.finishQuickMeasurement("BLOOD_PRESSURE", "cuff-result")
      return
    }
    // User-facing hint for an unsuccessful cuff measurement.
    val message = when (data.getStatus()) {
      EVPCuffBPTestStatus.POSTURE_ERROR -> "测量姿势不正确，请按手表提示调整后重试。"
      EVPCuffBPTestStatus.LOOSE -> "表带佩戴过松，请调整后重试。"
      EVPCuffBPTestStatus.NOT_WEAR -> "手表未检测到佩戴，请戴好后重试。"
      EVPCuffBPTestStatus.LOW_POWER -> "手表电量不足，请充电后重试。"
      EVPCuffBPTestStatus.CHARGING -> "充电时无法测量，请断开手表充电器后重试。"
      EVPCuffBPTestStatus.DEVICE_BUSY -> "手表正在执行其他操作，请稍后重试。"
      EVPCuffBPTestStatus.NOT_REMAINING_STATIONARY -> "测量时移动了手腕，请保持静止后重试。"
      EVPCuffBPTestStatus.TIME_OUT -> "气囊测量超时，请检查佩戴后重试。"
      else -> "气囊测量未成功，请查看手表提示并调整后重试。"
    }
    module.finishQuickMeasurement("BLOOD_PRESSURE", "cuff-${data.getStatus()}", message)
  }
}
