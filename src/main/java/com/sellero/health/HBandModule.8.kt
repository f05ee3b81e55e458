package com.sellero.health

import Lb.B_2
import Lb.y_2
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.inuker.bluetooth.library.search.SearchResult
import com.inuker.bluetooth.library.search.response.SearchResponse
import com.evmero.protocol.listener.base.IBleWriteResponse
import com.evmero.protocol.model.datas.Spo2hData
import com.evmero.protocol.model.datas.Spo2hOriginData
import com.evmero.protocol.shareprence.VpSpGetUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class HBandModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private var heartSupported = false
  @Volatile internal var monitoredConnectionMac: String? = null
  internal var realtimeHeartActive = false
  @Volatile private var resumeRealtimeAfterQuickMeasurement = false
  private val devices = LinkedHashMap<String, SearchResult>()
  internal val healthSyncInFlight = AtomicBoolean(false)
  internal val manualSyncInFlight = AtomicBoolean(false)
  internal val sportReadInFlight = AtomicBoolean(false)
  private val heartProbeInFlight = AtomicBoolean(false)
  private val quickMeasurementInFlight = AtomicBoolean(false)
  private val quickMeasurementRevision = AtomicInteger(0)
  private val connectionMonitorRevision = AtomicInteger(0)

  @ReactMethod
  fun runControlledHeartRateProbe(durationMs: Double, promise: Promise) {
    if (rejectDuringWeather(promise)) return
    // Duration is clamped to 10–70 s, so 5000 becomes 10_000 and 120_000 becomes 70_000.
    val duration = durationMs.toLong().coerceIn(10_000L, 70_000L)
    if (!heartSupported) {
      promise.reject("HBAND_HEART_UNSUPPORTED", "当前手表不支持心率测量")
      return
    }
    if (quickMeasurementInFlight.get()) {
      promise.reject("HBAND_SYNC_BUSY", "手表正在测量，请等待当前测量完成")
      return
    }
    // Prefers the monitored MAC, then the manager's address. An empty result fails the blank check
    // below and rejects as not connected.
    val mac = monitoredConnectionMac ?: manager.macAddress ?: ""
    // Captured before the probe starts and passed to the runnable, watcher and runner, so they all
    // get the revision as it stood at request time.
    val revision = connectionMonitorRevision.get()
    if (mac.isBlank() || !isConnectedTo(mac)) {
      promise.reject("HBAND_NOT_CONNECTED", "请先连接手环")
      return
    }
    // compareAndSet claims the probe atomically, so of two concurrent calls only one gets past
    // here. The checks above return before the flag is set, so they leave nothing to release.
    if (!heartProbeInFlight.compareAndSet(false, true)) {
      promise.reject("HBAND_HEART_PROBE_BUSY", "心率测试正在进行")
      return
    }
    emitQuickMeasurementState("HEART_RATE", true)

    // These two flags, the handler and the result are passed to the runnable, the watcher and the
    // runner alike.
    val finished = AtomicBoolean(false)
    val settled = AtomicBoolean(false)
    val handler = Handler(Looper.getMainLooper())
    val result = B_2()
    val probeState = y_2()

    val probeRunnable = Runnable {
      onControlledHeartRateProbe(
        finished,
        handler,
        probeState,
        this@HBandModule,
        revision,
        mac,
        settled,
        promise,
        result,
      )
    }
    // Elapsed-realtime deadline handed to the runner, 30 s from now.
    val startDeadline = 30_000L + SystemClock.elapsedRealtime()
    val watcher = HeartProbeWatcher(
      finished,
      handler,
      revision,
      this@HBandModule,
      mac,
      probeState,
      settled,
      promise,
      result,
    )
    val runner = HeartProbeRunner(
      finished,
      this@HBandModule,
      startDeadline,
      handler,
      probeRunnable,
      duration,
      watcher,
      probeState,
      revision,
      mac,
      settled,
      promise,
      result,
    )
    Log.i(
      "HBandModule",
      "bounded ET650 heart probe queued: history=${healthSyncInFlight.get()}, manual=${manualSyncInFlight.get()}, sport=${sportReadInFlight.get()}",
    )
    // The probe begins on the main looper after this method has already returned.
    handler.post(runner)
  }

  @ReactMethod
  fun scan(timeoutSeconds: Double, promise: Promise) {
    if (!hasBlePermission()) {
      promise.reject("HBAND_PERMISSION_REQUIRED", "缺少蓝牙扫描或连接权限")
      return
    }
    // Each scan starts from an empty device map.
    devices.clear()
    val finished = AtomicBoolean(false)

    try {
      // Scan time is truncated, then clamped to 3–20 s, so 1.9 becomes 1 and then 3.
      manager.startScanDevice(timeoutSeconds.toInt().coerceIn(3, 20), object : SearchResponse {
        override fun onSearchStarted() {}

        override fun onDeviceFounded(device: SearchResult) {
          // Results without an address are dropped. Uppercased keys store the same MAC only once
          // in any case, and a later result replaces the earlier one.
          val address = device.address ?: return
          devices[address.uppercase()] = device
          emitScanDevice(device)
        }

        override fun onSearchStopped() {
          finishScan(finished, promise, this@HBandModule)
        }

        override fun onSearchCanceled() {
          finishScan(finished, promise, this@HBandModule)
        }
      })
    } catch (error: Exception) {
      promise.reject("HBAND_SCAN_FAILED", error)
    }
  }

  @ReactMethod
  fun setRaiseToWake(macAddress: String, enabled: Boolean, promise: Promise) {
    wrist.requestNightTurnSetting(macAddress, enabled, promise)
  }

  @ReactMethod
  fun startBloodGlucoseMeasurement(promise: Promise) {
    val finished = AtomicBoolean(false)
    if (!beginQuickMeasurement("BLOOD_GLUCOSE")) {
      promise.reject("HBAND_MEASUREMENT_IN_PROGRESS", "手表正在测量，请等待当前测量完成")
      return
    }
    // Read only after the measurement has been claimed, then passed to the start callback.
    val revision = quickMeasurementRevision.get()
    runQuickAfterHistory("BLOOD_GLUCOSE", promise) {
      bloodGlucoseStart(
        this@HBandModule,
        finished,
        promise,
        revision,
      )
    }
  }

  @ReactMethod
  fun startBloodPressureMeasurement(promise: Promise) {
    val finished = AtomicBoolean(false)
    if (!beginQuickMeasurement("BLOOD_PRESSURE")) {
      promise.reject("HBAND_MEASUREMENT_IN_PROGRESS", "手表正在测量，请等待当前测量完成")
      return
    }
    val revision = quickMeasurementRevision.get()
    val sp = VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext)
    val cuff = sp.isSupportBumpBp()
    Log.i("HBandModule", "blood pressure mode: cuff=$cuff, tag=${sp.getBloodPressureTag()}")
    // Cuff-capable devices take a separate path that skips runQuickAfterHistory.
    if (cuff) {
      startCuffBloodPressureMeasurement(promise)
      return
    }
    runQuickAfterHistory("BLOOD_PRESSURE", promise) {
      bloodPressureStart(
        this@HBandModule,
        finished,
        promise,
        revision,
      )
    }
  }

  @ReactMethod
  fun startRealtimeMonitoring(promise: Promise) {
    if (rejectDuringWeather(promise)) return
    Log.i(
      "HBandModule",
      "realtime heart requested: supported=$heartSupported, active=$realtimeHeartActive, syncing=${healthSyncInFlight.get()}",
    )
    // No realtime start while a probe runs. The resume flag is set only if a quick measurement is
    // also in flight.
    if (heartProbeInFlight.get()) {
      if (quickMeasurementInFlight.get()) {
        resumeRealtimeAfterQuickMeasurement = true
      }
      promise.resolve(false)
      return
    }
    if (quickMeasurementInFlight.get()) {
      // Defer realtime monitoring until the quick measurement releases the device.
      resumeRealtimeAfterQuickMeasurement = true
      promise.resolve(false)
      return
    }
    if (healthSyncInFlight.get() || manualSyncInFlight.get()) {
      // No realtime start while a health sync is running.
      promise.resolve(false)
      return
    }
    if (!heartSupported) {
      promise.resolve(false)
      return
    }
    // An active session resolves true without sending a second start.
    if (realtimeHeartActive) {
      promise.resolve(true)
      return
    }

    try {
      manager.startDetectHeart(
        { code -> onRealtimeStartResult(this@HBandModule, promise, code) },
        { data -> onRealtimeHeartData(this@HBandModule, data) },
      )
    } catch (error: Exception) {
      promise.reject("HBAND_REALTIME_FAILED", error)
    }
  }

  @ReactMethod
  fun stopRealtimeMonitoring(promise: Promise) {
    // A stop during a probe resolves false instead of rejecting, and the device is left untouched.
    if (heartProbeInFlight.get()) {
      Log.i("HBandModule", "skip realtime-heart stop while bounded ET650 probe is active")
      promise.resolve(false)
      return
    }
    Log.i("HBandModule", "stop realtime heart requested: active=$realtimeHeartActive")
    try {
      manager.stopDetectHeart { code -> onRealtimeStopResult(this@HBandModule, promise, code) }
    } catch (error: Exception) {
      // If sending the stop throws, the session is still marked inactive so a later start is not
      // skipped as already active.
      realtimeHeartActive = false
      promise.reject("HBAND_REALTIME_STOP_FAILED", error)
    }
  }

  @ReactMethod
  fun stopScan(promise: Promise) {
    try {
      manager.stopScanDevice()
      promise.resolve(asWritableArray())
    } catch (error: Exception) {
      promise.reject("HBAND_STOP_SCAN_FAILED", error)
    }
  }

  @ReactMethod
  fun syncHealthHistory(historyDays: Double, promise: Promise) {
    if (rejectDuringWeather(promise)) return
    if (heartProbeInFlight.get()) {
      Log.d("HBandModule", "skip history read while bounded ET650 heart probe is active")
      promise.resolve(Arguments.createArray())
      return
    }
    if (quickMeasurementInFlight.get()) {
      Log.d("HBandModule", "skip history read while quick measurement is active")
      promise.resolve(Arguments.createArray())
      return
    }
    // The manual flag is only read here. Just the history flag is claimed atomically, and a failed
    // claim rejects as busy.
    if (manualSyncInFlight.get() || !healthSyncInFlight.compareAndSet(false, true)) {
      promise.reject("HBAND_SYNC_BUSY", "手表正在同步健康数据")
      return
    }

    val finished = AtomicBoolean(false)
    val result = Arguments.createArray()
    val handler = Handler(Looper.getMainLooper())
    // Whether realtime was running is passed through to every history path.
    val pausedRealtime = realtimeHeartActive
    // Created but never read.
    val spareFlag = AtomicBoolean(false)
    val stopSettled = AtomicBoolean(false)
    // Zero or negative days skip the realtime stop and the manual read and go straight to the
    // history read.
    if (historyDays <= 0.0) {
      beginHistoryRead(historyDays, this@HBandModule, handler, finished, promise, result, pausedRealtime)
      return
    }

    if (pausedRealtime) {
      try {
        manager.stopDetectHeart(
          IBleWriteResponse { code ->
            onHistoryStopResult(
              this@HBandModule,
              stopSettled,
              handler,
              historyDays,
              finished,
              promise,
              result,
              pausedRealtime,
              code,
            )
          },
        )
        // Once the stop is sent, the callback carries the flow on. Falling through would start the
        // read a second time.
        return
      } catch (_: Exception) {
        // If the stop throws, realtime counts as stopped and the manual read begins at once.
        realtimeHeartActive = false
      }
    }
    beginManualReadThenHistory(stopSettled, this@HBandModule, handler, historyDays, finished, promise, result, pausedRealtime)
  }

  @ReactMethod
  fun syncManualHealthData(promise: Promise) {
    readManualHealth(null, null, promise)
  }

  @ReactMethod
  fun syncWeather(requestId: String, macAddress: String, data: ReadableMap, promise: Promise) {
    weather.requestWeather(requestId, macAddress, data, promise)
  }

  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  /**
   * Always UTC with a literal Z and Locale.US digits, so 0 formats as 1970-01-01T00:00:00.000Z.
   */
  private fun recordedAt(timestampMillis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }
    .format(Date(timestampMillis))

  /**
   * When the sample has no time or conversion throws, the current time is used instead.
   */
  private fun recordedAt(data: Spo2hOriginData): String {
    return try {
      val date = data.getmTime()
      val calendar = date?.toCalendar()?.apply {
        // Drop seconds and milliseconds from the sample time.
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
      }
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(calendar?.time ?: Date())
    } catch (_: Exception) {
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())
    }
  }

  private fun disconnectAck(code: Int) = Unit

  private fun beginQuickMeasurementAck(code: Int) = Unit

  private fun startCuffAck(code: Int) = Unit

  private fun measureBloodOxygenFinish(result: Spo2hData) = Unit
}
