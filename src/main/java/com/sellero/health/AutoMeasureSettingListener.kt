/*
 * Reads the watch's automatic-measurement settings and keeps the blood-pressure entries, plus the
 * blood-glucose ones when includeGlucose is set, then writes each one back switched on. The writes
 * run one after another: each success callback starts the next item, and the promise resolves true
 * once the list is used up. The shared finished flag lets only the first outcome settle the
 * promise, whether that is a resolve or one of the rejections.
 */
package com.sellero.health

import com.facebook.react.bridge.Promise
import com.evmero.protocol.listener.data.IAutoMeasureSettingDataListener
import com.evmero.protocol.model.datas.AutoMeasureData
import com.evmero.protocol.model.enums.EAutoMeasureType
import java.util.concurrent.atomic.AtomicBoolean

class AutoMeasureSettingListener internal constructor(
  private val finished: AtomicBoolean,
  private val promise: Promise,
  private val includeGlucose: Boolean,
  private val module: HBandModule
): IAutoMeasureSettingDataListener {
  override fun onSettingDataChange(dataList: List<AutoMeasureData>) {
    val data = dataList
      .filter {
        it.funType == EAutoMeasureType.BLOOD_PRESSURE ||
          (includeGlucose && it.funType == EAutoMeasureType.BLOOD_GLUCOSE)
      }
      .toMutableList()
    // With nothing to write, the promise resolves false rather than rejecting.
    if (data.isEmpty()) {
      if (finished.compareAndSet(false, true)) promise.resolve(false)
      return
    }
    continueAutoMeasure(data, finished, promise, module)
  }

  override fun onSettingDataChangeSuccess() = Unit

  override fun onSettingDataChangeFail() {
    if (finished.compareAndSet(false, true)) {
      promise.reject(
        "HBAND_AUTO_MEASURE_READ_FAILED",
        "手表不支持自动测量设置"
      )
    }
  }

  companion object {
    // Writes the settings one at a time, clamped to the 07:00-22:00 window.
    private fun continueAutoMeasure(
      data: MutableList<AutoMeasureData>,
      finished: AtomicBoolean,
      promise: Promise,
      module: HBandModule
    ) {
      // Each call takes one item off the front of the shared list, so the list shrinks as the
      // chain goes on.
      val item = data.removeFirstOrNull()
      if (item == null) {
        if (finished.compareAndSet(false, true)) promise.resolve(true)
        return
      }
      val step = item.stepUnit.coerceAtLeast(1)
      val start = maxOf(420, item.supportStartMinute)
      val end = if (item.supportEndMinute > 0) {
        minOf(1320, item.supportEndMinute)
      } else {
        1320
      }
      // An item whose supported range lies outside the clamp is skipped and the next one is tried;
      // for example, supportEndMinute 400 gives end 400 against start 420.
      if (end <= start) {
        continueAutoMeasure(data, finished, promise, module)
        return
      }
      item.apply {
        currentStartMinute = start
        currentEndMinute = end
        // Rounds 60 minutes down to a multiple of the step, never below one step: step 7 gives 8 *
        // 7 = 56, and step 90 gives 1 * 90 = 90.
        measureInterval = (60 / step).coerceAtLeast(1) * step
        isSwitchOpen = true
      }
      module.manager.setAutoMeasureSettingData(
        { onAutoMeasureWriteResult(finished, promise, it) },
        item,
        object : IAutoMeasureSettingDataListener {
          override fun onSettingDataChange(data: List<AutoMeasureData>) = Unit

          override fun onSettingDataChangeSuccess() {
            continueAutoMeasure(data, finished, promise, module)
          }

          override fun onSettingDataChangeFail() {
            if (finished.compareAndSet(false, true)) {
              promise.reject(
                "HBAND_AUTO_MEASURE_WRITE_FAILED",
                "保存自动测量设置失败"
              )
            }
          }
        }
      )
    }

    private fun onAutoMeasureWriteResult(finished: AtomicBoolean, promise: Promise, code: Int) {
      // Any non-zero code rejects, unless the promise is already settled.
      if (code != 0 && finished.compareAndSet(false, true)) {
        promise.reject(
          "HBAND_AUTO_MEASURE_WRITE_FAILED",
          "手表未接受自动测量设置"
        )
      }
    }
  }
}
