package com.sellero.health

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.evmero.protocol.VPOperateManager
import com.evmero.protocol.listener.base.IABleConnectStatusListener
import com.evmero.protocol.model.enums.DeviceManualDataType

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.max
import kotlin.math.roundToInt

class HBandModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The SDK is initialised with the application context on first use, and its own Bluetooth
     * auto-connect is turned off so connections only start from connect().
     */
    private val manager: VPOperateManager by lazy {
        VPOperateManager.getInstance().apply {
            init(reactContext.applicationContext)
            setAutoConnectBTBySdk(false)
        }
    }
    /**
     * Lazy, so these helpers do not initialise the SDK until they are first used.
     */
    private val weather: WeatherSync by lazy { WeatherSync(manager) }
    private val wrist: WristSettings by lazy { WristSettings(reactContext, manager, mainHandler) }

    private var bloodOxygenSupported: Boolean = false
    private var heartSupported: Boolean = false
    @Volatile private var lastManualTimestampSeconds: Long = 0
    @Volatile private var monitoredConnectionMac: String? = null
    private var realtimeHeartActive: Boolean = false
    @Volatile private var cuffMeasurementActive: Boolean = false
    private val quickMeasurementInFlight = AtomicBoolean(false)
    private val quickMeasurementRevision = AtomicInteger(0)
    private val quickMeasurementHandler = Handler(Looper.getMainLooper())
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var quickMeasurementTimeout: Runnable? = null

    @Volatile private var resumeRealtimeAfterQuickMeasurement: Boolean = false

    @Volatile private var cancelOxygenMeasurement: (() -> Unit)? = null

    /**
     * This is idempotent: only the caller that flips the in-flight flag emits the end state and
     * may restart realtime heart rate. Calls with nothing in flight, such as the two in
     * disconnect(), do nothing. The resume flag is read and cleared before the state event is
     * emitted.
     */
    private fun finishQuickMeasurement(type: String, reason: String, message: String? = null) {
        if (!quickMeasurementInFlight.compareAndSet(true, false)) {
            return
        }
        cuffMeasurementActive = false
        quickMeasurementTimeout?.let(quickMeasurementHandler::removeCallbacks)
        quickMeasurementTimeout = null
        val resumeRealtime = resumeRealtimeAfterQuickMeasurement
        resumeRealtimeAfterQuickMeasurement = false
        Log.i(TAG, "quick measurement finished: $type ($reason)")
        emitQuickMeasurementState(type, false, message)
        if (resumeRealtime && heartSupported) {
            try {
                // Realtime samples outside 20..255 bpm are dropped.
                manager.startDetectHeart(
                    {
                        realtimeHeartActive = it == 0
                    },
                    { data ->
                        if (data.data in 20..255) {
                            emitHealthSample("HEART_RATE", data.data.toDouble(), "bpm")
                        }
                    },
                )
            } catch (_: Exception) {
                realtimeHeartActive = false
            }
        }
    }

    @Volatile private var connectionStatusListener: IABleConnectStatusListener? = null

    /**
     * disconnect() increments this. Async callbacks compare it with the value captured when their
     * request began, and stale ones return without touching state or promises.
     */
    private val connectionMonitorRevision: AtomicInteger = AtomicInteger(0)

    override fun getName(): String = NAME

    @ReactMethod
    fun wakeApp() {
        WristFCMService.forwardBufferedEvents(reactContext)
    }

    @ReactMethod
    fun scanDevices(timeoutMs: Double, promise: Promise) {
        if (!hasBlePermission()) {
            promise.reject("PERMISSION_DENIED", "缺少蓝牙权限")
            return
        }
        val devices = linkedMapOf<String, WritableMap>()
        // Devices are keyed by MAC, so repeated advertisements collapse to one entry carrying the
        // latest RSSI. Devices without a name are skipped. The scan stops after the timeout,
        // clamped to 1–30 s (500 → 1000 ms, 60000 → 30000 ms), and results come back strongest
        // signal first.
        manager.startScanDevice { result ->
            val name = result?.device?.name ?: return@startScanDevice
            if (name.contains("ET", ignoreCase = true) || name.contains("VB", ignoreCase = true)) {
                val mac = result.device.address
                devices[mac] = Arguments.createMap().apply {
                    putString("mac", mac)
                    putString("deviceName", name)
                    putInt("rssi", result.rssi)
                }
            }
        }.also { scanCallback ->
            mainHandler.postDelayed(
                {
                    manager.stopScanDevice(scanCallback)
                    promise.resolve(Arguments.createArray().apply {
                        devices.values.sortedByDescending { it.getInt("rssi") }
                            .forEach { pushMap(it) }
                    })
                },
                timeoutMs.toLong().coerceIn(1_000L, 30_000L),
            )
        }
    }

    @ReactMethod
    fun connect(mac: String, secretKey: String, deviceName: String?, promise: Promise) {
        Log.i(TAG, "SDK connect start: mac=$mac name=${deviceName ?: ""}")
        // The revision is captured before connecting. If disconnect() runs meanwhile, every
        // callback below is ignored and only the timeout settles the promise.
        val connectionRevision = connectionMonitorRevision.get()
        val finished = AtomicBoolean(false)
        // The finished flag makes exactly one of timeout, auth failure, capability failure or
        // success settle the promise.
        val timeout = Runnable {
            if (finished.compareAndSet(false, true)) {
                Log.w(TAG, "SDK connect timeout: mac=$mac state=${manager.connectStatus}")
                promise.reject("HBAND_CONNECT_TIMEOUT", "手表连接超时，请保持手表靠近后重试")
            }
        }
        mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS)
        // Used only in the log line.
        val authorizationMac = mac.trim()
        manager.connectDevice(
            mac.trim(),
            secretKey.trim(),
            deviceName?.takeIf { it.isNotBlank() },
            { state ->
                if (finished.get() || connectionRevision != connectionMonitorRevision.get()) {
                    return@connectDevice
                }
                // Only 4512 (logged as authorization success) and 4513 (rejected as auth failure)
                // are acted on. Other state codes leave the attempt waiting for the timeout. After
                // 4512 the battery is read first, then capabilities. The promise resolves only
                // once heartSupported and bloodOxygenSupported are known.
                when (state.code) {
                    4512 -> {
                        Log.i(TAG, "SDK authorize success: state_code=4512")
                        manager.readBatteryFromDevice { batteryResponse, battery ->
                            if (finished.get() || connectionRevision != connectionMonitorRevision.get()) {
                                return@readBatteryFromDevice
                            }
                            // A failed battery read is not fatal; the sample is just not emitted.
                            if (batteryResponse?.state == READ_STATUS_SUCCESS && battery != null) {
                                emitHealthSample("BATTERY", battery.batteryValue.toDouble(), "%")
                            }
                            Log.i(TAG, "SDK capability start: authorized mac=$authorizationMac")
                            manager.readDeviceAllFunctionSupported { supportState, supported ->
                                if (
                                    finished.get() ||
                                    connectionRevision != connectionMonitorRevision.get()
                                ) {
                                    return@readDeviceAllFunctionSupported
                                }
                                if (supportState.code != 0 || supported == null) {
                                    finished.set(true)
                                    mainHandler.removeCallbacks(timeout)
                                    promise.reject(
                                        "HBAND_CAPABILITY_FAILED",
                                        "手表能力读取失败，请重新连接后再进行测量",
                                    )
                                    return@readDeviceAllFunctionSupported
                                }
                                bloodOxygenSupported = supported.isSpo2h
                                heartSupported = supported.isHeart
                                monitoredConnectionMac = mac.trim()
                                Log.i(
                                    TAG,
                                    "SDK capability ready: heart=$heartSupported oxygen=$bloodOxygenSupported",
                                )
                                wrist.reassertAutomaticHeartRate()
                                if (finished.compareAndSet(false, true)) {
                                    mainHandler.removeCallbacks(timeout)
                                    // The revision is rechecked so a disconnect that landed during
                                    // the capability read does not register a listener.
                                    if (connectionMonitorRevision.get() == connectionRevision) {
                                        monitorConnection(mac.trim())
                                    }
                                    promise.resolve(null)
                                }
                            }
                        }
                    }
                    4513 -> {
                        if (finished.compareAndSet(false, true)) {
                            mainHandler.removeCallbacks(timeout)
                            promise.reject("HBAND_AUTH_FAILED", "手表授权失败，请重新配对后重试")
                        }
                    }
                    else -> Unit
                }
            },
            { type ->
                Log.i(TAG, "SDK realtime open ignored before authorization: $type")
            },
        )
    }

    @ReactMethod
    fun disconnect() {
        // The revision is bumped before any cleanup, so every in-flight connect, monitor and
        // oxygen callback is already stale while state is torn down.
        connectionMonitorRevision.incrementAndGet()
        closeRealtimeChannel()
        wrist.clearSettings()
        weather.clearSchedule()
        finishQuickMeasurement("BLOOD_PRESSURE", "disconnect")
        finishQuickMeasurement("BLOOD_OXYGEN", "disconnect")
        bloodOxygenSupported = false
        heartSupported = false
        lastManualTimestampSeconds = 0
        // This removes only this handler's pending timeout; the revision bump below invalidates a
        // running oxygen measurement.
        quickMeasurementHandler.removeCallbacksAndMessages(null)
        quickMeasurementRevision.incrementAndGet()
        realtimeHeartActive = false
        // Unregistering and disconnecting are posted to the main looper so they run after any
        // monitorConnection post that is already queued. That post then sees the new revision and
        // returns.
        mainHandler.post {
            val mac = monitoredConnectionMac
            val listener = connectionStatusListener
            if (mac != null && listener != null) {
                try {
                    manager.unregisterConnectStatusListener(mac, listener)
                } catch (_: Exception) {
                }
            }
            monitoredConnectionMac = null
            connectionStatusListener = null
            manager.disconnectWatch()
        }
    }

    @ReactMethod
    fun syncSteps(startDate: String, promise: Promise) {
        // Only the length is checked.
        if (startDate.length != 8) {
            promise.reject("INVALID_DATE", "时间日期应为8位字符串")
            return
        }
        manager.readSportStepDetailBetweenTodayData(startDate, object : OnDeviceSportStep {
            override fun onSportStepData(
                sportsDataStepDate: String, sportStepTotal: Int,
                distance: Int, calories: Int, state: Int,
            ) {
                // Callbacks with any other state are ignored; the first one with state 1 resolves.
                if (state != 1) return
                promise.resolve(Arguments.createMap().apply {
                    putInt("total_steps", sportStepTotal)
                    putDouble("total_distance", distance.toDouble())
                    putDouble("total_calories", calories.toDouble())
                })
            }
        })
    }

    @ReactMethod
    private fun syncHistoryData(promise: Promise) {
        val appContext = reactContext.applicationContext
        val pendingRecords = Arguments.createArray()
        val pendingPromise = AtomicReference<Promise?>(null)
        // This captured var is 0 until beginManualReadCallback returns, so data callbacks arriving
        // before that point are ignored.
        var activeRequestId = 0
        var cuffOperationId = 0
        val pendingCuffFailureMessage = AtomicReference<String?>(null)
        val syncFinished = AtomicBoolean(false)

        // This runs at most once. Records are cached only when there are any, and the pending
        // promise is taken atomically so it resolves only once.
        fun finishSync() {
            if (!syncFinished.compareAndSet(false, true)) return
            activeRequestId = 0
            finishQuickMeasurement("BLOOD_PRESSURE", "history")
            if (pendingRecords.size() > 0) cacheHealthRecords(appContext, pendingRecords)
            pendingPromise.getAndSet(null)?.resolve(pendingRecords)
        }

        ManualDataResponseProcess.beginSession(
            invalidResponse = {
                if (pendingPromise.get() == null) return@beginSession
                runManualReadThenHistory(
                    readDone = AtomicBoolean(true),
                    handler = Handler(Looper.getMainLooper()),
                    value = 0.0,
                    module = this,
                    historyDone = AtomicBoolean(false),
                    promise = object : Promise {
                        override fun resolve(value: Any?) {
                            if (pendingPromise.compareAndSet(null, promise)) {
                                pendingCuffFailureMessage.set(null)
                                finishSync()
                            }
                        }

                        override fun reject(
                            code: String,
                            message: String,
                            throwable: Throwable?,
                        ) {
                            val reportedMessage = when (code) {
                                "HBAND_CUFF_TIMEOUT",
                                "HBAND_ERROR_MEASUREMENT",
                                "HBAND_MEASUREMENT_INVALID",
                                "HBAND_CUFF_FAILED" -> {
                                    measurementFailureMessage(code, message)
                                }
                                else -> null
                            } ?: return
                            pendingCuffFailureMessage.compareAndSet(null, reportedMessage)
                        }
                    },
                    records = pendingRecords,
                    includeHistory = true,
                    requestId = activeRequestId,
                )
            },
            handle = DeviceManualDataCallback { data ->
                val manualPromise = pendingPromise.get()
                // Data is dropped once the promise has been taken or the request id cleared.
                if (manualPromise == null || activeRequestId == 0) return@DeviceManualDataCallback

                when (data.dataType) {
                    "mini" -> emitHealthSample("HEART_RATE", data.heartValue.toDouble(), "bpm")
                    "healthData" -> {
                        // The watch timestamp is in seconds and is multiplied by 1000 for
                        // milliseconds. The two records from one entry share that time.
                        pendingRecords.pushMap(
                            record(
                                "BLOOD_PRESSURE",
                                data.bloodPressureHigh.toDouble(),
                                "mmHg",
                                recordedAt(appContext, data.timestamp * 1000),
                            ),
                        )
                        pendingRecords.pushMap(
                            record(
                                "HEART_RATE",
                                data.heartValue.toDouble(),
                                "bpm",
                                recordedAt(appContext, data.timestamp * 1000),
                            ),
                        )
                    }
                    "cuff" -> {
                        // A pair that fails normalization adds no records. Only the first failure
                        // message is kept.
                        when (
                            MeasurementDataValidator.normalizeBloodPressure(
                                data.heartValue,
                                data.bloodPressureLow,
                            )
                        ) {
                            null -> {
                                finishQuickMeasurement("BLOOD_PRESSURE", "invalid")
                                pendingCuffFailureMessage.compareAndSet(
                                    null,
                                    "本次历史袖带数据无效，请重新测量",
                                )
                            }
                            else -> {
                                // Systolic and diastolic share one recordedAt so they can be
                                // matched as a pair.
                                val recordedAt = recordedAt(appContext, data.timestamp * 1000)
                                pendingRecords.pushMap(
                                    record(
                                        "BP_SYS",
                                        data.heartValue.toDouble(),
                                        "mmHg",
                                        recordedAt,
                                    ),
                                )
                                pendingRecords.pushMap(
                                    record(
                                        "BP_DIA",
                                        data.bloodPressureLow.toDouble(),
                                        "mmHg",
                                        recordedAt,
                                    ),
                                )
                                finishQuickMeasurement("BLOOD_PRESSURE", "history")
                            }
                        }
                    }
                }
            },
            onComplete = ManualDataCallback {
                // Each completion gets a new id, so callbacks from an earlier cuff read are
                // ignored. Either failure callback also ends the sync.
                val operationId = ++cuffOperationId
                manager.readCuffPressure(
                    {
                        if (operationId !== cuffOperationId) return@readCuffPressure
                        manager.stopReadCuffPressure(
                            {
                                if (operationId !== cuffOperationId) return@stopReadCuffPressure
                                finishSync()
                            },
                            ::finishSync,
                        )
                    },
                    ::finishSync,
                )
            },
        )
        // This failure path sets syncFinished first, so a later finishSync cannot resolve with
        // partial data. It then drops the collected records and rejects.
        val requestId = beginManualReadCallback(
            handler = mainHandler,
            completed = syncFinished,
            module = this,
            promise = promise,
            type = "BLOOD_PRESSURE",
            requestId = 0,
            active = true,
            details = Arguments.createMap(),
            message = "手表未响应历史数据请求，请重新连接手表",
        ) { failureCode, requestId ->
            if (!syncFinished.compareAndSet(false, true)) return@beginManualReadCallback
            mainHandler.removeCallbacksAndMessages(null)
            activeRequestId = 0
            ManualDataResponseProcess.endSession(requestId)
            cuffMeasurementActive = false
            quickMeasurementTimeout?.let(quickMeasurementHandler::removeCallbacks)
            quickMeasurementTimeout = null
            finishQuickMeasurement("BLOOD_PRESSURE", "history")
            pendingRecords.clear()
            pendingPromise.set(null)
            if (resumeRealtimeAfterQuickMeasurement && heartSupported) {
                try {
                    manager.startDetectHeart(
                        { realtimeHeartActive = it == 0 },
                        { data ->
                            if (data.data in 20..255) {
                                emitHealthSample("HEART_RATE", data.data.toDouble(), "bpm")
                            }
                        },
                    )
                } catch (_: Exception) {
                    realtimeHeartActive = false
                }
            }
            resumeRealtimeAfterQuickMeasurement = false
            Log.w(TAG, "historical manual data response failed: $failureCode")
            promise.reject("HBAND_REALTIME_FAILED", "手表未响应历史数据请求，请重新连接手表")
        }
        activeRequestId = requestId
        // A cuff failure recorded during setup rejects before the history read starts.
        val cuffMeasurement = pendingCuffFailureMessage.getAndSet(null)
        if (syncFinished.get() || pendingPromise.get() !== promise) {
            return
        }
        if (cuffMeasurement != null) {
            promise.reject("HBAND_CUFF_FAILED", cuffMeasurement)
            return
        }
        // The read starts one second after the last synced manual timestamp, so records already
        // synced are not requested again. After disconnect the value is 0, so the read starts at
        // 1. On failure, the compareAndSet lets only one path settle the promise.
        manager.readDeviceManualDataOfDates(
            manualMeasurementTypes(),
            lastManualTimestampSeconds + 1,
        ) { response ->
            if (!response.isSuccess && pendingPromise.compareAndSet(promise, null)) {
                mainHandler.removeCallbacksAndMessages(null)
                ManualDataResponseProcess.endSession(requestId)
                activeRequestId = 0
                cuffMeasurementActive = false
                finishQuickMeasurement("BLOOD_PRESSURE", "history")
                promise.reject("HBAND_HISTORY_FAILED", "手表历史数据读取失败")
            }
        }
    }

    @ReactMethod
    private fun stopRealtime(promise: Promise) {
        // The cuff flag is cleared whether or not realtime heart rate was running. The stop result
        // code is not checked.
        if (realtimeHeartActive) {
            manager.stopDetectHeart {
                realtimeHeartActive = false
                cuffMeasurementActive = false
                promise.resolve(null)
            }
        } else {
            cuffMeasurementActive = false
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun setRealtimeHeartRate(active: Boolean, promise: Promise) {
        if (!heartSupported) {
            promise.reject("HBAND_HEART_UNSUPPORTED", "当前手表不支持实时心率")
            return
        }
        // Both directions are idempotent. A failed stop leaves realtimeHeartActive true, so a
        // retry sends stop again.
        if (!active) {
            if (!realtimeHeartActive) {
                promise.resolve(null)
            } else {
                manager.stopDetectHeart {
                    val stopped = it == 0
                    realtimeHeartActive = !stopped
                    if (stopped) {
                        promise.resolve(null)
                    } else {
                        promise.reject("HBAND_REALTIME_STOP_FAILED", "实时心率停止失败")
                    }
                }
            }
            return
        }
        if (realtimeHeartActive) {
            promise.resolve(null)
            return
        }
        manager.startDetectHeart(
            {
                // Only callback code 0 counts as started.
                val started = it == 0
                realtimeHeartActive = started
                if (started) {
                    promise.resolve(null)
                } else {
                    promise.reject("HBAND_REALTIME_START_FAILED", "实时心率启动失败")
                }
            },
            { data ->
                if (data.data in 20..255) {
                    emitHealthSample("HEART_RATE", data.data.toDouble(), "bpm")
                }
            },
        )
    }

    @ReactMethod
    fun setRealtimeHeartRateMode(enabled: Boolean, intervalMs: Double, promise: Promise) {
        if (!heartSupported) {
            promise.reject("HBAND_HEART_UNSUPPORTED", "当前手表不支持实时心率")
            return
        }

        // Milliseconds are rounded to seconds and clamped to 10..600, e.g. 45_400 ms → 45 s and
        // 2_500 ms → 3 → 10 s. A response state of 1 counts as accepted.
        val intervalSeconds = (intervalMs / 1000).roundToInt().coerceIn(10, 600)
        manager.setRealDataFlag(
            DEVICE_GENERATION_HEART_BLOOD_TEMP,
            enabled,
            intervalSeconds,
        ) { response ->
            if (response.state == 1) promise.resolve(null)
            else promise.reject(
                "HBAND_REALTIME_MODE_FAILED",
                "手表未接受 ${if (enabled) "开启" else "关闭"} 实时心率监测设置",
            )
        }
    }

    private fun stopCuffPressureMeasurement() {
        cuffMeasurementActive = false
        manager.stopReadCuffPressure({}) {
            emitQuickMeasurementState(
                "BLOOD_PRESSURE",
                false,
                "血压停止指令未确认，请立即断开以确保袖带完全放气",
            )
        }
    }

    /**
     * Below Android 12, scanning needs fine location. From 12 on, both BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT are required.
     */
    private fun hasBlePermission(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The MAC is compared case-insensitively, and any SDK exception is treated as not connected.
     */
    private fun isConnectedTo(mac: String) = try {
        manager.isCurrentDeviceConnected() && manager.macAddress.equals(mac, ignoreCase = true)
    } catch (_: Exception) {
        false
    }

    private fun manualHistoryStartTimestampSeconds(): Long =
        Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 1)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis / 1000

    private fun manualMeasurementTypes(): List<DeviceManualDataType> = listOf(
        DeviceManualDataType.BLOOD_PRESSURE,
        DeviceManualDataType.BLOOD_GLUCOSE,
        DeviceManualDataType.HEART_RATE,
        DeviceManualDataType.BLOOD_OXYGEN,
        DeviceManualDataType.MINI_CHECKUP,
    )

    private fun manualReadStartTimestampSeconds(): Long {
        val minimum = manualHistoryStartTimestampSeconds()
        val cached = lastManualTimestampSeconds
        return if (cached > minimum) max(minimum, cached - 120L) else minimum
    }

    @ReactMethod
    fun measureBloodOxygen(promise: Promise) {
        // Everything below runs on the main looper. Every SDK callback hops back through
        // handler.post, so the plain local vars (finished, started, oxygenValue, recordedAtMs,
        // lastValueElapsed) are only read and written on that one thread.
        mainHandler.post {
            // This falls back to the SDK's current MAC when no connection is being monitored.
            val mac: String? = monitoredConnectionMac ?: manager.macAddress
            val connectionRevision = connectionMonitorRevision.get()
            if (mac.isNullOrBlank() || !isConnectedTo(mac)) {
                promise.reject("HBAND_NOT_CONNECTED", "请先连接手表")
                return@post
            }
            if (!bloodOxygenSupported) {
                promise.reject("HBAND_OXYGEN_UNSUPPORTED", "当前手表不支持血氧测量")
                return@post
            }
            // Only one quick measurement may run at a time; a false result is reported as busy.
            if (!beginQuickMeasurement("BLOOD_OXYGEN")) {
                promise.reject("HBAND_SYNC_BUSY", "手表正在进行其他测量，请稍后重试")
                return@post
            }
            // Any pending quick-measurement timeout is dropped because this measurement uses its
            // own 30 s deadline loop.
            quickMeasurementTimeout?.let(quickMeasurementHandler::removeCallbacks)
            quickMeasurementTimeout = null
            // Bumping either the connection revision (disconnect) or the quick-measurement
            // revision makes sameConnection() false. A result from this run is then rejected
            // instead of resolved.
            val quickRevision = quickMeasurementRevision.get()
            val handler = Handler(Looper.getMainLooper())
            var finished = false
            var started = false
            var oxygenValue = 0
            var recordedAtMs = 0L
            var lastValueElapsed = 0L

            // The result only counts while the same connection and quick measurement are still current.
            fun sameConnection(): Boolean =
                connectionRevision == connectionMonitorRevision.get() &&
                    quickRevision == quickMeasurementRevision.get() &&
                    isConnectedTo(mac)

            fun finish(reason: String, failureMessage: String? = null) {
                if (finished) return
                finished = true
                handler.removeCallbacksAndMessages(null)
                cancelOxygenMeasurement = null
                // Only a plausible reading received within the last 10 s is reported.
                val valid = failureMessage == null && sameConnection() &&
                    oxygenValue in 50..100 &&
                    SystemClock.elapsedRealtime() - lastValueElapsed <= 10_000L
                // complete() can be reached from the stop acknowledgement and from the 2 s
                // fallback. This flag lets only the first one settle the promise.
                val completed = AtomicBoolean(false)

                fun complete() {
                    if (!completed.compareAndSet(false, true)) return
                    handler.removeCallbacksAndMessages(null)
                    // After a failure or a lost connection, realtime heart rate is not restarted
                    // by finishQuickMeasurement.
                    if (failureMessage != null || !sameConnection()) {
                        resumeRealtimeAfterQuickMeasurement = false
                    }
                    finishQuickMeasurement("BLOOD_OXYGEN", reason)
                    // The connection is checked again because up to 2 s may have passed since
                    // valid was computed.
                    if (valid && sameConnection()) {
                        val details = Arguments.createMap().also {
                            it.putString("measurementSource", "APP_QUICK")
                            it.putString("completionReason", reason)
                        }
                        promise.resolve(
                            record(
                                "BLOOD_OXYGEN",
                                oxygenValue.toDouble(),
                                "%",
                                recordedAt(recordedAtMs),
                                details,
                            ),
                        )
                        return
                    }
                    // The code is built from the reason, so "timeout" gives HBAND_OXYGEN_TIMEOUT
                    // and "cancelled" gives HBAND_OXYGEN_CANCELLED. A reading that was simply
                    // invalid gets the generic message.
                    promise.reject(
                        "HBAND_OXYGEN_" + reason.uppercase(Locale.ROOT),
                        failureMessage ?: "本次未获得有效血氧结果，请检查佩戴后重试",
                    )
                }

                // Stop is only sent when the watch accepted the start; otherwise there is nothing
                // to stop.
                if (started && sameConnection()) {
                    try {
                        manager.stopDetectSPO2H({ handler.post { complete() } }, { })
                        // Complete anyway if the watch does not acknowledge the stop command.
                        handler.postDelayed({ complete() }, 2_000L)
                    } catch (_: Exception) {
                        complete()
                    }
                    return
                }
                complete()
            }

            // Cancelling always passes a failure message, so a cancelled run can never resolve
            // with a value, even if a fresh reading exists.
            cancelOxygenMeasurement = {
                handler.post { finish("cancelled", "测量已取消，未保存结果") }
            }
            handler.post(object : Runnable {
                override fun run() {
                    if (finished) return
                    try {
                        manager.startDetectSPO2H(
                            { code -> handler.post { if (code == 0) started = true else finish("failed") } },
                            { data ->
                                handler.post {
                                    // Each sample overwrites the previous one, so only the last
                                    // reading is reported. The monotonic clock measures freshness;
                                    // the wall clock stamps the record.
                                    oxygenValue = data.value
                                    recordedAtMs = System.currentTimeMillis()
                                    lastValueElapsed = SystemClock.elapsedRealtime()
                                }
                            },
                            { },
                        )
                    } catch (_: Exception) {
                        finish("failed")
                    }
                }
            })
            // This deadline loop is the normal way a reading completes, since a successful sample
            // never calls finish itself. A good reading therefore resolves with completionReason
            // "timeout". The loop checks once a second, so finish runs up to about 1 s after the
            // 30 s mark. A value last received at 25 s passes the 10 s freshness check; one last
            // received at 18 s is 12 s old at that point and is rejected.
            val deadline = SystemClock.elapsedRealtime() + 30_000L
            handler.post(object : Runnable {
                override fun run() {
                    if (finished) return
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        finish("timeout")
                    } else {
                        handler.postDelayed(this, 1_000L)
                    }
                }
            })
        }
    }

    /**
     * Posted to the main looper and dropped if disconnect() ran first. One listener is reused and
     * moved from the previous MAC to the new one.
     */
    private fun monitorConnection(mac: String) {
        val revision = connectionMonitorRevision.get()
        mainHandler.post {
            if (revision != connectionMonitorRevision.get()) return@post
            val listener = connectionStatusListener ?: ConnectStatusListener(this).also {
                connectionStatusListener = it
            }
            val previousMac = monitoredConnectionMac
            if (previousMac != null) {
                try {
                    manager.unregisterConnectStatusListener(previousMac, listener)
                } catch (_: Exception) {
                }
            }
            monitoredConnectionMac = mac
            manager.registerConnectStatusListener(mac, listener)
        }
    }

    private class ConnectStatusListener(
        module: HBandModule,
    ) : IABleConnectStatusListener() {
        /**
         * A weak reference keeps the SDK's registration from keeping this module alive. After the
         * module is collected, events are silently dropped.
         */
        private val reference = WeakReference(module)

        override fun onConnectStatusChanged(mac: String?, status: Int) {
            reference.get()
                ?.emit(
                    "CONNECTION_STATE",
                    0.0,
                    "",
                    Arguments.createMap().apply {
                        // Status 16 is treated as connected; every other status is reported as
                        // disconnected.
                        putBoolean("disconnected", status != 16)
                    }
                )
        }
    }

    /**
     * This and removeListeners are required by the React Native event emitter contract. Events are
     * emitted regardless of subscriber count.
     */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Double) = Unit

    companion object {
        const val NAME = "HBandModule"
        private const val CONNECT_TIMEOUT_MS = 30_000L
        private const val READ_STATUS_SUCCESS = 1
        private const val TAG = "HBandModule"

        internal const val KEY_MANUAL_HISTORY_SYNCED_AT_MS = "manual_history_synced_at_ms"
        internal const val HEALTH_CACHE_PREFS = "hband_health_cache"
        internal const val CACHED_SAMPLES_KEY = "samples"
    }
}
