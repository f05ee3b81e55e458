package com.sellero.health

import android.os.Handler
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableArray
import com.evmero.protocol.listener.data.IDeviceManualDetectDataListener
import com.evmero.protocol.model.datas.BloodComponentManualData
import com.evmero.protocol.model.datas.BloodGlucoseManualData
import com.evmero.protocol.model.datas.BloodOxygenManualData
import com.evmero.protocol.model.datas.BloodPressureManualData
import com.evmero.protocol.model.datas.BodyTemperatureManualData
import com.evmero.protocol.model.datas.EmotionManualData
import com.evmero.protocol.model.datas.FatigueManualData
import com.evmero.protocol.model.datas.HeartRateManualData
import com.evmero.protocol.model.datas.HrvManualData
import com.evmero.protocol.model.datas.MetoManualData
import com.evmero.protocol.model.datas.MiniCheckupManualData
import com.evmero.protocol.model.datas.OriginData
import com.evmero.protocol.model.datas.PressureManualData
import com.evmero.protocol.model.datas.SkinConductanceManualData
import com.evmero.protocol.shareprence.VpSpGetUtil
import java.util.concurrent.atomic.AtomicBoolean

class HBandModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private var heartSupported = false
  internal var realtimeHeartActive = false
  internal val healthSyncInFlight = AtomicBoolean()
  private val quickMeasurementInFlight = AtomicBoolean()
  @Volatile private var resumeRealtimeAfterQuickMeasurement = false

  /**
   * Held in seconds. While it is 0, every record with a positive timestamp counts as new.
   */
  @Volatile private var lastManualTimestampSeconds = 0L

  private fun appendOrigin(data: OriginData, rows: WritableArray) {
    val recordedAt = recordedAt(data)
    // Heart rates outside 20..255 bpm are dropped.
    if (data.rateValue in 20..255) rows.pushMap(record("HEART_RATE", data.rateValue.toDouble(), "bpm", recordedAt))
    // A zero step count is still recorded, with distance, calories and wear state.
    if (data.stepValue >= 0) {
      rows.pushMap(record("STEPS", data.stepValue.toDouble(), "step", recordedAt, Arguments.createMap().apply {
        putDouble("distanceMeters", data.disValue)
        putDouble("calories", data.calValue)
        putInt("wearState", data.wear)
      }))
    }
    // Both values must be in range; the record's value is the systolic pressure.
    if (data.highValue in 40..250 && data.lowValue in 30..180) {
      Log.i("HBandModule", "origin BP at=$recordedAt high=${data.highValue}, low=${data.lowValue}")
      rows.pushMap(record("BLOOD_PRESSURE", data.highValue.toDouble(), "mmHg", recordedAt,
        Arguments.createMap().apply { putInt("systolic", data.highValue); putInt("diastolic", data.lowValue) }))
    }
    // Temperatures outside 25..45 °C are dropped.
    data.temperature.takeIf { it in 25.0..45.0 }?.let {
      rows.pushMap(record("TEMPERATURE", it, "°C", recordedAt))
    }
  }

  private fun beginManualReadThenHistory(
    manualStarted: AtomicBoolean,
    handler: Handler,
    historyRange: Double,
    finished: AtomicBoolean,
    promise: Promise,
    rows: WritableArray,
    resumeRealtime: Boolean
  ) {
    // Only the first call per sync starts the manual read; later calls return at once.
    if (!manualStarted.compareAndSet(false, true)) return
    // Without manual-store support, no timeout is posted and the origin history is read at once.
    if (!VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext).isSupportReadDeviceManual) {
      Log.i("HBandModule", "manual store unsupported; reading origin history directly")
      beginHistoryRead(historyRange, handler, finished, promise, rows, resumeRealtime)
      return
    }
    // Every exit path (the 3000 ms timeout, a nonzero start code, onReadComplete, onReadFail, a
    // thrown exception) calls continueToHistory, and this flag lets only the first one begin the
    // history read.
    val manualDone = AtomicBoolean(false)
    try {
      // Move on to the origin history if the manual store does not answer in time.
      handler.postDelayed(
        { continueToHistory(manualDone, handler, historyRange, finished, promise, rows, resumeRealtime) },
        3000L
      )
      val since = manualHistoryStartTimestampSeconds()
      val types = manualMeasurementTypes()
      Log.i("HBandModule", "reading manual health records since=$since, types=$types")
      manager.readDeviceManualData(
        { code ->
          if (code != 0) continueToHistory(manualDone, handler, historyRange, finished, promise, rows, resumeRealtime)
        },
        since,
        types,
        types,
        object : IDeviceManualDetectDataListener {
          override fun onBloodGlucoseDataChange(data: List<BloodGlucoseManualData>) {
            Log.i("HBandModule", "manual blood-glucose records=${data.size}")
            for (item in data) {
              // The timestamp is noted for every record, even when its value is out of range and
              // no row is added.
              noteManualTimestamp(item.timeStamp.toLong())
              if (item.bloodGlucoseValue in 0.5f..50.0f) {
                rows.pushMap(record("BLOOD_GLUCOSE", item.bloodGlucoseValue.toDouble(), "mmol/L",
                  recordedAt(item.timeStamp.toLong() * 1000),
                  Arguments.createMap().apply { putString("riskLevel", item.risk.toString()) }))
              }
            }
          }

          override fun onBloodOxygenDataChange(data: List<BloodOxygenManualData>) {
            Log.i("HBandModule", "manual blood-oxygen records=${data.size}")
            for (item in data) {
              val timestampSeconds = item.timeStamp.toLong()
              // Only records newer than the last one seen are also emitted live.
              val isNew = timestampSeconds > lastManualTimestampSeconds
              noteManualTimestamp(timestampSeconds)
              // Takes the last in-range reading in the record; if none is in 50..100, the record
              // adds nothing.
              val oxygen = item.oxygen.lastOrNull { it in 50..100 }
              if (oxygen != null) {
                // toLong comes before the multiply so the millisecond value cannot overflow Int:
                // 1_700_000_000 s becomes 1_700_000_000_000 ms.
                val recordedAt = recordedAt(timestampSeconds * 1000)
                rows.pushMap(record("BLOOD_OXYGEN", oxygen.toDouble(), "%", recordedAt))
                if (isNew) emitHealthSample("BLOOD_OXYGEN", oxygen.toDouble(), "%", null, recordedAt)
              }
            }
          }

          override fun onBloodPressureDataChange(data: List<BloodPressureManualData>) {
            Log.i("HBandModule", "manual blood pressure records=${data.size}")
            for (item in data) {
              val timestampSeconds = item.timeStamp.toLong()
              // isNew must be read before noteManualTimestamp runs, or the record would be
              // compared against its own timestamp and never count as new.
              val isNew = timestampSeconds > lastManualTimestampSeconds
              noteManualTimestamp(timestampSeconds)
              if (validManualBloodPressure(item)) {
                val recordedAt = recordedAt(timestampSeconds * 1000)
                val details = Arguments.createMap().also {
                  it.putInt("systolic", item.systolic)
                  it.putInt("diastolic", item.diastolic)
                  addManualBloodPressureStatus(it, item)
                  if (item.heartRate in 20..255) it.putInt("heartRate", item.heartRate)
                }
                rows.pushMap(record("BLOOD_PRESSURE", item.systolic.toDouble(), "mmHg", recordedAt, details))
                if (isNew) emitHealthSample("BLOOD_PRESSURE", item.systolic.toDouble(), "mmHg", details, recordedAt)
              }
            }
          }

          override fun onBodyTemperatureDataChange(data: List<BodyTemperatureManualData>) {
            for (item in data) {
              noteManualTimestamp(item.timeStamp.toLong())
              if (item.temperature in 25.0f..45.0f) {
                rows.pushMap(record("TEMPERATURE", item.temperature.toDouble(), "°C",
                  recordedAt(item.timeStamp.toLong() * 1000)))
              }
            }
          }

          override fun onHeartRateDataChange(data: List<HeartRateManualData>) {
            Log.i("HBandModule", "manual heart-rate records=${data.size}")
            for (item in data) {
              val timestampSeconds = item.timeStamp.toLong()
              val isNew = timestampSeconds > lastManualTimestampSeconds
              noteManualTimestamp(timestampSeconds)
              val rate = item.rate.lastOrNull { it in 20..255 }
              if (rate != null) {
                val recordedAt = recordedAt(timestampSeconds * 1000)
                rows.pushMap(record("HEART_RATE", rate.toDouble(), "bpm", recordedAt))
                if (isNew) emitHealthSample("HEART_RATE", rate.toDouble(), "bpm", null, recordedAt)
              }
            }
          }

          override fun onMiniCheckupManualDataChange(data: List<MiniCheckupManualData>) {
            Log.i("HBandModule", "manual mini-checkup records=${data.size}")
            for (item in data) {
              val timestampSeconds = item.timeStamp.toLong()
              val isNew = timestampSeconds > lastManualTimestampSeconds
              noteManualTimestamp(timestampSeconds)
              val recordedAt = recordedAt(timestampSeconds * 1000)
              if (item.heart in 20..255) {
                rows.pushMap(record("HEART_RATE", item.heart.toDouble(), "bpm", recordedAt))
                if (isNew) emitHealthSample("HEART_RATE", item.heart.toDouble(), "bpm", null, recordedAt)
              }
              if (item.oxygen in 50..100) {
                rows.pushMap(record("BLOOD_OXYGEN", item.oxygen.toDouble(), "%", recordedAt))
                if (isNew) emitHealthSample("BLOOD_OXYGEN", item.oxygen.toDouble(), "%", null, recordedAt)
              }
              // Glucose, like temperature, only goes into rows and is never emitted live.
              if (item.bloodGlucose in 0.5f..50.0f) {
                rows.pushMap(record("BLOOD_GLUCOSE", item.bloodGlucose.toDouble(), "mmol/L", recordedAt))
              }
              if (item.highValue in 40..250 && item.lowValue in 30..180) {
                val details = Arguments.createMap().also {
                  it.putInt("systolic", item.highValue)
                  it.putInt("diastolic", item.lowValue)
                }
                rows.pushMap(record("BLOOD_PRESSURE", item.highValue.toDouble(), "mmHg", recordedAt, details))
                if (isNew) emitHealthSample("BLOOD_PRESSURE", item.highValue.toDouble(), "mmHg", details, recordedAt)
              }
            }
          }

          override fun onReadComplete() {
            continueToHistory(manualDone, handler, historyRange, finished, promise, rows, resumeRealtime)
          }

          override fun onReadFail() {
            continueToHistory(manualDone, handler, historyRange, finished, promise, rows, resumeRealtime)
          }

          // These record types are read but discarded.
          override fun onBloodComponentManualDataChange(data: List<BloodComponentManualData>) {}

          override fun onEmotionManualDataChange(data: List<EmotionManualData>) {}

          override fun onFatigueManualDataChange(data: List<FatigueManualData>) {}

          override fun onHrvManualDataChange(data: List<HrvManualData>) {}

          override fun onMetoManualDataChange(data: List<MetoManualData>) {}

          override fun onPressureManualDataChange(data: List<PressureManualData>) {}

          override fun onReadProgress(progress: Float) {}

          override fun onSkinConductanceManualDataChange(data: List<SkinConductanceManualData>) {}
        }
      )
    } catch (e: Exception) {
      continueToHistory(manualDone, handler, historyRange, finished, promise, rows, resumeRealtime)
    }
  }

  private fun continueToHistory(
    manualDone: AtomicBoolean,
    handler: Handler,
    historyRange: Double,
    finished: AtomicBoolean,
    promise: Promise,
    rows: WritableArray,
    resumeRealtime: Boolean
  ) {
    if (manualDone.compareAndSet(false, true)) {
      // Drops every pending callback on this handler, including the 3000 ms fallback, so the
      // history read cannot start a second time.
      handler.removeCallbacksAndMessages(null)
      beginHistoryRead(historyRange, handler, finished, promise, rows, resumeRealtime)
    }
  }

  private fun beginSpo2ReadOrFinish(
    finished: AtomicBoolean,
    handler: Handler,
    rows: WritableArray,
    promise: Promise,
    resumeRealtime: Boolean
  ) {
    finishHistorySync(finished, handler, rows, promise, resumeRealtime)
  }

  private fun finishHistorySync(
    finished: AtomicBoolean,
    handler: Handler,
    rows: WritableArray,
    promise: Promise,
    resumeRealtime: Boolean
  ) {
    // The promise is resolved at most once, and healthSyncInFlight is cleared before it so a new
    // sync can start.
    if (finished.compareAndSet(false, true)) {
      healthSyncInFlight.set(false)
      handler.removeCallbacksAndMessages(null)
      // Rows without a type are counted under "unknown"; the counts are only logged.
      val types = (0 until rows.size())
        .groupingBy { rows.getMap(it)?.getString("type") ?: "unknown" }
        .eachCount()
      Log.i("HBandModule", "history sync finished: records=${rows.size()}, types=$types")
      // Realtime detection is restarted before the promise resolves.
      resumeRealtimeIfNeeded(resumeRealtime)
      promise.resolve(rows)
    }
  }

  private fun resumeRealtimeIfNeeded(shouldResume: Boolean) {
    if (!shouldResume || !heartSupported) return

    // While a quick measurement runs, the restart is deferred by setting this flag instead of
    // starting detection now.
    if (quickMeasurementInFlight.get()) {
      resumeRealtimeAfterQuickMeasurement = true
    } else {
      try {
        manager.startDetectHeart(
          { state -> realtimeHeartActive = state == 0 },
          { data -> if (data.data in 20..255) emitHealthSample("HEART_RATE", data.data.toDouble(), "bpm") }
        )
      } catch (e: Exception) {
        // A failed start leaves realtime detection marked inactive.
        realtimeHeartActive = false
      }
    }
  }
}
