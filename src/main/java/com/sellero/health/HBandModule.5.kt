package com.sellero.health

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableArray
import com.evmero.protocol.listener.data.IOriginData3Listener
import com.evmero.protocol.listener.data.IOriginDataListener
import com.evmero.protocol.model.datas.HRVOriginData
import com.evmero.protocol.model.datas.HeartData
import com.evmero.protocol.model.datas.OriginData
import com.evmero.protocol.model.datas.OriginData3
import com.evmero.protocol.model.datas.OriginHalfHourData
import com.evmero.protocol.model.datas.Spo2hOriginData
import com.evmero.protocol.model.enums.EBPDetectModel
import com.evmero.protocol.shareprence.VpSpGetUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class HBandModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        private const val TAG = "HBandModule"
    }

    @Volatile private var monitoredConnectionMac: String? = null
    @Volatile private var lastTodayOriginKey: String? = null
    @Volatile private var lastTodayOriginPosition: Int = 0
    private val connectionMonitorRevision = AtomicInteger(0)
    private val healthSyncInFlight = AtomicBoolean(false)
    private val manualSyncInFlight = AtomicBoolean(false)
    private val heartProbeInFlight = AtomicBoolean(false)
    private val quickMeasurementInFlight = AtomicBoolean(false)
    private val quickMeasurementRevision = AtomicInteger(0)
    private val quickMeasurementHandler = Handler(Looper.getMainLooper())
    @Volatile private var cuffMeasurementActive: Boolean = false

    private var realtimeHeartActive: Boolean = false

    /**
     * A connection check holds only if no newer monitor revision exists and the device is still
     * connected to the same address.
     */
    private fun isSameConnection(revision: Int, macAddress: String): Boolean =
        revision == connectionMonitorRevision.get() && isConnectedTo(macAddress)

    /**
     * A measurement callback counts only while a quick measurement is in flight and the revision
     * has not changed. Bumping the revision invalidates all older callbacks.
     */
    private fun isBloodPressureCurrent(revision: Int): Boolean =
        quickMeasurementInFlight.get() && quickMeasurementRevision.get() == revision

    private fun isBloodGlucoseCurrent(revision: Int): Boolean =
        quickMeasurementInFlight.get() && quickMeasurementRevision.get() == revision

    private fun isCuffBloodPressureCurrent(revision: Int): Boolean =
        quickMeasurementInFlight.get() && quickMeasurementRevision.get() == revision

    // 等待手表历史同步结束（最多 30 秒）后，再在实时心率停止后执行快速测量。
    private fun runQuickAfterHistory(type: String, promise: Promise, action: () -> Unit) {
        // The revision is captured now. If a measurement started later bumps it, or the flight
        // flag clears, the queued work rejects as cancelled instead of running.
        val revision = quickMeasurementRevision.get()
        val deadline = SystemClock.elapsedRealtime() + 30_000
        quickMeasurementHandler.post(object : Runnable {
            override fun run() {
                if (quickMeasurementInFlight.get() && quickMeasurementRevision.get() == revision) {
                    if (healthSyncInFlight.get() || manualSyncInFlight.get()) {
                        if (SystemClock.elapsedRealtime() >= deadline) {
                            finishQuickMeasurement(type, "history-busy")
                            promise.reject("HBAND_SYNC_BUSY", "手表同步尚未结束，请稍后重试测量。")
                            return
                        }
                        // Polls every 200 ms, so the 30-second deadline allows about 150 checks
                        // before rejecting with HBAND_SYNC_BUSY.
                        quickMeasurementHandler.postDelayed(this, 200L)
                        return
                    }
                    runAfterRealtimeHeartStops(action)
                    return
                }
                promise.reject("HBAND_MEASUREMENT_CANCELLED", "测量已取消")
            }
        })
    }

    private fun beginBloodGlucoseDetect(settled: AtomicBoolean, promise: Promise, revision: Int) {
        try {
            manager.startBloodGlucoseDetect(
                { status -> onBloodGlucoseStartResult(settled, promise, status) },
                BloodGlucoseListener(this, revision)
            )
        } catch (e: Exception) {
            finishQuickMeasurement("BLOOD_GLUCOSE", "start-error")
            // The measurement state is finished even if the promise already settled, so the
            // in-flight flag does not stay set after a start exception.
            if (settled.compareAndSet(false, true)) {
                promise.reject("HBAND_GLUCOSE_START_FAILED", e)
            }
        }
    }

    private fun beginBloodPressureDetect(settled: AtomicBoolean, promise: Promise, revision: Int) {
        try {
            manager.startDetectBP(
                { status -> onBloodPressureStartResult(settled, promise, status) },
                BloodPressureListener(this, revision),
                EBPDetectModel.DETECT_MODEL_PUBLIC
            )
        } catch (e: Exception) {
            finishQuickMeasurement("BLOOD_PRESSURE", "start-error")
            if (settled.compareAndSet(false, true)) {
                promise.reject("HBAND_BP_START_FAILED", e)
            }
        }
    }

    private fun startCuffBloodPressureMeasurement(promise: Promise) {
        val revision = quickMeasurementRevision.get()
        val settled = AtomicBoolean(false)
        cuffMeasurementActive = true
        val deadline = SystemClock.elapsedRealtime() + 30_000

        val timeout = object : Runnable {
            override fun run() = stopCuffAfterTimeout(settled, revision, promise)
        }
        // The 40-second timeout fires 10 seconds after the 30-second start-attempt deadline,
        // giving the last attempt time to answer.
        quickMeasurementHandler.postDelayed(timeout, 40_000)

        quickMeasurementHandler.post(CuffStartAttempt(settled, promise, this, deadline, revision, timeout))
    }

    private fun failCuffStart(settled: AtomicBoolean, promise: Promise, revision: Int, message: String) {
        // Only the current cuff measurement may finish the measurement state and reject.
        if (!isCuffBloodPressureCurrent(revision)) return
        finishQuickMeasurement("BLOOD_PRESSURE", "cuff-start-failed")
        if (settled.compareAndSet(false, true)) {
            promise.reject("HBAND_CUFF_BP_START_FAILED", message)
        }
    }

    private fun onRealtimeStart(promise: Promise, status: Int) {
        if (status == 0) {
            realtimeHeartActive = true
            promise.resolve(true)
        } else {
            promise.reject("HBAND_REALTIME_FAILED", "启动实时心率失败")
        }
    }

    private fun onRealtimeHeart(data: HeartData) {
        val heartRate = data.data
        Log.i(TAG, "realtime heart callback: $heartRate")
        // Values outside 20..255 bpm are dropped rather than emitted.
        if (heartRate in 20..255) {
            emitHealthSample("HEART_RATE", heartRate.toDouble(), "bpm")
        }
    }

    private fun onRealtimeStop(promise: Promise, status: Int) {
        // The active flag is cleared even when the stop request fails.
        realtimeHeartActive = false
        if (status == 0) {
            promise.resolve(true)
        } else {
            promise.reject("HBAND_REALTIME_STOP_FAILED", "停止实时心率失败")
        }
    }

    private fun resolveAfterStop(
            settled: AtomicBoolean,
            handler: Handler,
            promise: Promise,
            reason: String,
            rate: Int?,
    ) {
        // The settled flag lets only the first caller resolve. Removing every callback and message
        // also cancels any pending timeout on this handler.
        if (!settled.compareAndSet(false, true)) return
        handler.removeCallbacksAndMessages(null)
        realtimeHeartActive = false
        heartProbeInFlight.set(false)
        emitQuickMeasurementState("HEART_RATE", false)
        val result = Arguments.createMap().apply {
            putString("reason", reason)
            if (rate != null) {
                putInt("heartRate", rate)
            }
        }
        promise.resolve(result)
    }

    private fun resolveAfterStopWithStatus(
            handler: Handler,
            settled: AtomicBoolean,
            promise: Promise,
            reason: String,
            rate: Int?,
            status: Int,
    ) {
        handler.removeCallbacksAndMessages(null)
        resolveAfterStop(settled, handler, promise, reason, rate)
    }

    private fun resolveAfterStopWithoutStatus(
            settled: AtomicBoolean,
            handler: Handler,
            promise: Promise,
            reason: String,
            rate: Int?,
    ) {
        resolveAfterStop(settled, handler, promise, reason, rate)
    }

    private fun finishScan(settled: AtomicBoolean, promise: Promise) {
        if (settled.compareAndSet(false, true)) promise.resolve(asWritableArray())
    }

    private fun onBloodGlucoseStartResult(
            settled: AtomicBoolean,
            promise: Promise,
            status: Int,
    ) {
        if (status == 0) {
            // Status 0 means the watch accepted the start. The promise resolves then, before any
            // reading arrives; readings go to the listener.
            if (settled.compareAndSet(false, true)) promise.resolve(true)
        } else if (settled.compareAndSet(false, true)) {
            finishQuickMeasurement("BLOOD_GLUCOSE", "start-rejected")
            promise.reject("HBAND_GLUCOSE_START_FAILED", "启动血糖测量失败")
        }
    }

    private fun onBloodPressureStartResult(
            settled: AtomicBoolean,
            promise: Promise,
            status: Int,
    ) {
        if (status == 0) {
            if (settled.compareAndSet(false, true)) promise.resolve(true)
        } else if (settled.compareAndSet(false, true)) {
            finishQuickMeasurement("BLOOD_PRESSURE", "start-rejected")
            promise.reject("HBAND_BP_START_FAILED", "启动血压测量失败")
        }
    }

    private fun stopCuffAfterTimeout(settled: AtomicBoolean, revision: Int, promise: Promise) {
        // Does nothing if the promise already settled or a newer measurement replaced this one.
        if (settled.get() || !isCuffBloodPressureCurrent(revision)) return
        try {
            // A failing stop request is ignored so the timeout is still reported to the caller.
            manager.stopDetectCuffBP(::onCuffStopResult)
        } catch (_: Exception) {
        }
        failCuffStart(settled, promise, revision, "手表未响应气囊测量请求，请稍后重试。")
    }

    private fun sleepRecordedAt(value: String?): String {
        // A yyyy-MM-dd day gives that day at 00:00:00.000Z. Null or any other format falls back to
        // the current time in UTC with milliseconds.
        val day = value?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
            ?: return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
        return "${day}T00:00:00.000Z"
    }

    private fun beginHistoryRead(
            days: Double,
            handler: Handler,
            settled: AtomicBoolean,
            promise: Promise,
            result: WritableArray,
            morning: Boolean,
    ) {
        try {
            val incremental = days <= 0.0
            // Zero or a negative value means an incremental read of one day. Otherwise the value
            // is truncated and clamped, so 2.9 gives 2 and 10 gives 7.
            val dayCount = if (incremental) 1 else days.toInt().coerceIn(1, 7)
            val calendar = Calendar.getInstance()
            // 当天的五分钟时段序号。
            val slot = calendar.get(Calendar.HOUR_OF_DAY) * 12 + calendar.get(Calendar.MINUTE) / 5
            val current = slot + 1
            // The key combines the watched address, year and day of year. A new day or device
            // resets the position to 0, so resumeStart drops to 1 and the first incremental read
            // covers the whole day.
            val todayKey = "$monitoredConnectionMac:${calendar.get(Calendar.YEAR)}:${calendar.get(Calendar.DAY_OF_YEAR)}"
            if (lastTodayOriginKey != todayKey) {
                lastTodayOriginKey = todayKey
                lastTodayOriginPosition = 0
            }
            // 增量读取从最近一小时或上次读到的位置稍前处开始。
            val recentStart = (slot - 11).coerceAtLeast(1)
            val resumeStart = (lastTodayOriginPosition - 12).coerceAtLeast(1)
            val start = if (incremental) minOf(recentStart, resumeStart) else 1
            val protocolVersion = VpSpGetUtil.getVpSpVariInstance(reactContext.applicationContext)
                .originProtocolVersion
            Log.i(
                    TAG,
                    "reading origin history: protocol=$protocolVersion, days=$dayCount, incremental=$incremental, " +
                            "start=$start, current=$current"
            )
            // Protocol versions 3 and 5 deliver list records through IOriginData3Listener. Every
            // other version uses the single-record IOriginDataListener.
            if (protocolVersion != 3 && protocolVersion != 5) {
                val listener = OriginHistoryListener(settled, handler, promise, result, morning)
                if (incremental) {
                    manager.readOriginDataSingleDay(
                            { status -> onOriginDayReadStarted(settled, handler, result, promise, morning, status) },
                            listener, 0, start, dayCount
                    )
                } else {
                    manager.readOriginData(
                            { status -> onOriginReadStarted(settled, handler, result, promise, morning, status) },
                            listener, dayCount
                    )
                }
            } else {
                val listener = OriginIiHistoryListener(settled, handler, promise, result, morning, start)
                if (incremental) {
                    manager.readOriginDataSingleDay(
                            { status -> onOrigin3DayReadStarted(settled, handler, result, promise, morning, status) },
                            listener, 0, start, dayCount
                    )
                } else {
                    manager.readOriginData(
                            { status -> onOrigin3ReadStarted(settled, handler, result, promise, morning, status) },
                            listener, dayCount
                    )
                }
            }
            // This 60-second fallback is posted after the read request, whichever listener is
            // used, in case neither the complete nor the timeout callback arrives.
            handler.postDelayed({ onHistoryReadTimeout(settled, handler, result, promise, morning) }, 60_000L)
        } catch (e: Exception) {
            // Clearing healthSyncInFlight here lets a waiting quick measurement stop polling
            // instead of waiting out its 30 seconds.
            if (settled.compareAndSet(false, true)) {
                healthSyncInFlight.set(false)
                promise.reject("HBAND_SYNC_FAILED", e)
            }
        }
    }

    private inner class OriginHistoryListener(
            private val settled: AtomicBoolean,
            private val handler: Handler,
            private val promise: Promise,
            private val result: WritableArray,
            private val morning: Boolean,
    ) : IOriginDataListener {
        override fun onReadOriginProgress(progress: Float) {}

        override fun onReadOriginProgressDetail(
                day: Int,
                date: String,
                packetNumber: Int,
                packetSize: Int,
        ) {
            // For the older protocol, the packet number of today's data becomes the resume
            // position. Updates after settlement are ignored so a late callback cannot move it.
            if (day == 0 && packetNumber > 0 && !settled.get()) {
                lastTodayOriginPosition = packetNumber
            }
        }

        override fun onOringinFiveMinuteDataChange(originData: OriginData) {
            appendOrigin(result, originData)
        }

        override fun onOringinHalfHourDataChange(originHalfData: OriginHalfHourData) {}

        override fun onReadOriginComplete() {
            finishHistory(settled, handler, result, promise, morning)
        }

        override fun onReadTimeout(readFitLength: Int) {
            finishHistory(settled, handler, result, promise, morning)
        }
    }
    private inner class OriginIiHistoryListener(
            private val settled: AtomicBoolean,
            private val handler: Handler,
            private val promise: Promise,
            private val result: WritableArray,
            private val morning: Boolean,
            private val startPackage: Int,
    ) : IOriginData3Listener {
        override fun onReadOriginProgress(progress: Float) {}

        override fun onReadOriginProgressDetail(
                day: Int,
                date: String,
                totalPackage: Int,
                currentPackage: Int,
        ) {
            if (day == 0 && (currentPackage <= 1 || currentPackage == totalPackage)) {
                Log.i(
                        TAG,
                        "today origin progress: date=$date, total=$totalPackage, " +
                                "current=$currentPackage, start=$startPackage"
                )
            }
            // Only today's progress (day 0) is saved, and only while this read is unsettled. Here
            // the total package count becomes the resume position.
            if (day == 0 && totalPackage > 0 && !settled.get()) {
                lastTodayOriginPosition = totalPackage
            }
        }

        override fun onOriginFiveMinuteListDataChange(originData: MutableList<OriginData3>) {
            for (data in originData) {
                appendOrigin(result, data)
                val at = recordedAt(data)
                // Each five-minute record yields at most one heart rate: the last value in the
                // list within 20..255.
                data.ppgs.lastOrNull { it in 20..255 }?.let { heartRate ->
                    result.pushMap(record("HEART_RATE", heartRate.toDouble(), "bpm", at))
                }
                // Glucose readings outside 0.5..50 mmol/L, including 0, are not recorded.
                if (data.bloodGlucose in 0.5f..50.0f) {
                    Log.i(TAG, "origin glucose at=$at value=${data.bloodGlucose}")
                    val details = Arguments.createMap().apply {
                        putString("riskLevel", data.bloodGlucoseRiskLevel.toString())
                    }
                    result.pushMap(
                            record(
                                    "BLOOD_GLUCOSE",
                                    data.bloodGlucose.toDouble(),
                                    "mmol/L",
                                    at,
                                    details
                            )
                    )
                }
            }
        }

        override fun onOriginHalfHourDataChange(originHalfData: OriginHalfHourData) {}

        override fun onOriginSpo2OriginListDataChange(oxygenData: MutableList<Spo2hOriginData>) {
            Log.i(TAG, "origin oxygen records=${oxygenData.size}")
            for (data in oxygenData) {
                // Oxygen values outside 50..100 percent are skipped.
                if (data.oxygenValue !in 50..100) continue
                val at = recordedAt(data)
                Log.i(TAG, "origin oxygen at=$at value=${data.oxygenValue}")
                result.pushMap(
                        record("BLOOD_OXYGEN", data.oxygenValue.toDouble(), "%", at)
                )
            }
        }

        override fun onOriginHRVOriginListDataChange(hrvData: MutableList<HRVOriginData>) {}

        override fun onReadOriginComplete() {
            finishHistory(settled, handler, result, promise, morning)
        }

        override fun onReadTimeout(readFitLength: Int) {
            finishHistory(settled, handler, result, promise, morning)
        }
    }
}
