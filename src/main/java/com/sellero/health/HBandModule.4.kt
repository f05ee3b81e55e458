package com.sellero.health

import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import com.evmero.protocol.VPOperateManager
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
import com.evmero.protocol.model.enums.ConnectStateEnum
import com.evmero.protocol.model.enums.DeviceManualDataType
import com.evmero.protocol.shareprence.VpSpGetUtil
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class HBandModule : ReactContextBaseJavaModule() {
    private var heartSupported = false
    internal var realtimeHeartActive = false
    @Volatile private var resumeRealtimeAfterQuickMeasurement = false
    internal val manualSyncInFlight = AtomicBoolean(false)
    private val quickMeasurementInFlight = AtomicBoolean(false)
    private val quickMeasurementRevision = AtomicInteger(0)
    private val connectionMonitorRevision = AtomicInteger(0)
    /**
     * Epoch seconds; 0 means no manual record time is known in memory.
     */
    @Volatile private var lastManualTimestampSeconds = 0L

    private fun record(
        type: String,
        value: Double,
        unit: String,
        recordedAt: String,
        details: WritableMap? = null
    ): WritableMap = Arguments.createMap().apply {
        putString("type", type)
        putDouble("value", value)
        putString("unit", unit)
        putString("recordedAt", recordedAt)
        details?.let { putMap("details", it) }
    }

    private fun readManualHealth(band: VPOperateManager, promise: Promise) {
        if (rejectDuringWeather(promise)) return
        // With Bluetooth off, the call resolves with an empty array rather than rejecting, and the
        // busy flag is never taken.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled) {
            promise.resolve(Arguments.createArray()); return
        }
        // Only one manual read runs at a time. The flag is cleared only in finish() or the
        // timeout.
        if (!manualSyncInFlight.compareAndSet(false, true)) {
            promise.reject("HBAND_READ_BUSY", "正在补读上次健康数据，请稍后再试")
            return
        }
        val index = Arguments.createArray()
        val finished = AtomicBoolean(false)
        // Captured at the start so that changes made during the read do not decide whether
        // realtime is restored.
        val wasRealtimeActive = realtimeHeartActive
        val handler = Handler(Looper.getMainLooper())
        val prefs = VpSpGetUtil.getVpSpVariInstance(reactApplicationContext)
        val macAddress = prefs.macAddress
        val requestRevision = connectionMonitorRevision.get()

        // A null MAC address counts as the same device. Otherwise the connection revision must be
        // unchanged since the request began, and the band must still be connected and bonded.
        fun sameDevice(): Boolean = macAddress == null ||
            (requestRevision == connectionMonitorRevision.get() && isConnectedTo(macAddress))

        // Restarts realtime heart-rate detection if it was running before the manual read.
        fun resumeRealtimeIfNeeded() {
            if (wasRealtimeActive && heartSupported) {
                // While a quick measurement is running, restarting here is deferred by setting
                // resumeRealtimeAfterQuickMeasurement instead of starting detection.
                if (quickMeasurementInFlight.get()) {
                    resumeRealtimeAfterQuickMeasurement = true
                    return
                }
                try {
                    // Status 0 marks detection as active; samples outside 20..255 bpm are dropped.
                    manager.startDetectHeart({ status -> realtimeHeartActive = status == 0 }, { data ->
                        if (data.data in 20..255) emitHealthSample("HEART_RATE", data.data.toDouble(), "bpm")
                    })
                } catch (_: Exception) {
                    realtimeHeartActive = false
                }
            }
        }

        // Both finish() and the timeout at 112 flip the same finished flag, so whichever runs
        // first settles the promise and the other does nothing. finish() always resolves, even
        // with a partial or empty list.
        fun finish() {
            if (finished.compareAndSet(false, true)) {
                manualSyncInFlight.set(false)
                // Passing null clears every pending callback on this handler, including the 30 s
                // timeout and any scheduled finish().
                handler.removeCallbacksAndMessages(null)
                Log.i("HBandModule", "manual sync finished: records=${index.size()}, since=$lastManualTimestampSeconds")
                resumeRealtimeIfNeeded()
                promise.resolve(index)
            }
        }

        // After 30 s the busy flag is released and the call is rejected. Realtime heart rate is
        // restarted only if the same band is still connected.
        handler.postDelayed({
            if (finished.compareAndSet(false, true)) {
                manualSyncInFlight.set(false)
                if (sameDevice()) {
                    resumeRealtimeIfNeeded()
                }
                promise.reject("HBAND_READ_TIMEOUT", "手表未在规定时间内返回记录，请重试")
            }
        }, 30_000)

        fun beginManualRead() {
            fun readManualType(lastTimestamp: Long, type: DeviceManualDataType) {
                val types = listOf(type)
                Log.i("HBandModule", "polling manual health records since=$lastTimestamp, type=$type")
                manager.readDeviceManualData(
                    { status ->
                        if (status != 0) Log.w("HBandModule", "manual health record type=$type was not accepted: $status")
                    },
                    lastTimestamp,
                    types,
                    types,
                    object : IDeviceManualDetectDataListener {
                        override fun onHeartRateDataChange(list: List<HeartRateManualData>) {
                            Log.i("HBandModule", "incremental manual heart-rate records=${list.size}")
                            for (item in list) {
                                val timestamp = item.getTimeStamp().toLong()
                                // isNew is compared against lastManualTimestampSeconds before
                                // noteManualTimestamp runs for this record. Every valid record
                                // goes into the returned array, but only those newer than that
                                // earlier value are also emitted as live samples.
                                val isNew = timestamp > lastManualTimestampSeconds
                                noteManualTimestamp(timestamp)
                                // The last reading in 20..255 is kept. If none is in range, the
                                // record adds nothing, though its timestamp was already noted.
                                item.getRate().lastOrNull { it in 20..255 }?.let {
                                    val recordedAt = recordedAt(timestamp * 1000)
                                    Log.i("HBandModule", "manual heart-rate at=$recordedAt value=$it, new=$isNew")
                                    index.pushMap(record("HEART_RATE", it.toDouble(), "bpm", recordedAt))
                                    if (isNew) emitHealthSample("HEART_RATE", it.toDouble(), "bpm", recordedAt = recordedAt)
                                }
                            }
                        }
                        override fun onBloodOxygenDataChange(list: List<BloodOxygenManualData>) {
                            Log.i("HBandModule", "incremental manual blood-oxygen records=${list.size}")
                            for (item in list) {
                                val timestamp = item.getTimeStamp().toLong()
                                val isNew = timestamp > lastManualTimestampSeconds
                                noteManualTimestamp(timestamp)
                                item.getOxygen().lastOrNull { it in 50..100 }?.let {
                                    val recordedAt = recordedAt(timestamp * 1000)
                                    Log.i("HBandModule", "manual blood-oxygen at=$recordedAt value=$it, new=$isNew")
                                    index.pushMap(record("BLOOD_OXYGEN", it.toDouble(), "%", recordedAt))
                                    if (isNew) emitHealthSample("BLOOD_OXYGEN", it.toDouble(), "%", recordedAt = recordedAt)
                                }
                            }
                        }
                        override fun onBodyTemperatureDataChange(list: List<BodyTemperatureManualData>) {
                            for (item in list) {
                                val timestamp = item.getTimeStamp().toLong()
                                noteManualTimestamp(timestamp)
                                val value = item.getTemperature()
                                // Temperatures in 25–45 °C are returned but never emitted live.
                                if (value in 25f..45f) index.pushMap(record("TEMPERATURE", value.toDouble(), "°C", recordedAt(timestamp * 1000)))
                            }
                        }
                        override fun onSkinConductanceManualDataChange(list: List<SkinConductanceManualData>) {}
                        override fun onMetoManualDataChange(list: List<MetoManualData>) {}
                        override fun onBloodComponentManualDataChange(list: List<BloodComponentManualData>) {}
                        override fun onEmotionManualDataChange(list: List<EmotionManualData>) {}
                        override fun onHrvManualDataChange(list: List<HrvManualData>) {}
                        override fun onFatigueManualDataChange(list: List<FatigueManualData>) {}
                        override fun onBloodPressureDataChange(list: List<BloodPressureManualData>) {
                            for (item in list) {
                                val timestamp = item.getTimeStamp().toLong()
                                val isNew = timestamp > lastManualTimestampSeconds
                                noteManualTimestamp(timestamp)
                                // Records rejected here have still had their timestamp noted.
                                if (!validManualBloodPressure(item)) continue
                                val recordedAt = recordedAt(timestamp * 1000)
                                val details = Arguments.createMap().apply {
                                    putInt("systolic", item.getSystolic())
                                    putInt("diastolic", item.getDiastolic())
                                    addManualBloodPressureStatus(this, item)
                                    val heartRate = item.getHeartRate()
                                    if (heartRate in 20..255) putInt("heartRate", heartRate)
                                }
                                Log.i("HBandModule", "manual BP at=$recordedAt high=${item.getSystolic()}, low=${item.getDiastolic()}, new=$isNew")
                                index.pushMap(record("BLOOD_PRESSURE", item.getSystolic().toDouble(), "mmHg", recordedAt, details))
                                if (isNew) emitHealthSample("BLOOD_PRESSURE", item.getSystolic().toDouble(), "mmHg", details, recordedAt)
                            }
                        }
                        override fun onBloodGlucoseDataChange(list: List<BloodGlucoseManualData>) {
                            for (item in list) {
                                val timestamp = item.getTimeStamp().toLong()
                                val isNew = timestamp > lastManualTimestampSeconds
                                noteManualTimestamp(timestamp)
                                val value = item.getBloodGlucoseValue()
                                // Glucose outside 0.5–50 mmol/L is skipped.
                                if (value !in 0.5f..50f) continue
                                val recordedAt = recordedAt(timestamp * 1000)
                                val details = Arguments.createMap().apply { putString("riskLevel", item.getRisk().toString()) }
                                Log.i("HBandModule", "manual glucose at=$recordedAt value=${item.getBloodGlucoseValue()}, new=$isNew")
                                index.pushMap(record("BLOOD_GLUCOSE", item.getBloodGlucoseValue().toDouble(), "mmol/L", recordedAt, details))
                                if (isNew) emitHealthSample("BLOOD_GLUCOSE", item.getBloodGlucoseValue().toDouble(), "mmol/L", details, recordedAt)
                            }
                        }
                        override fun onPressureManualDataChange(list: List<PressureManualData>) {}
                        override fun onMiniCheckupManualDataChange(list: List<MiniCheckupManualData>) {
                            Log.i("HBandModule", "incremental mini-checkup records=${list.size}")
                            for (item in list) {
                                val timestamp = item.getTimeStamp().toLong()
                                val isNew = timestamp > lastManualTimestampSeconds
                                noteManualTimestamp(timestamp)
                                val recordedAt = recordedAt(timestamp * 1000)
                                if (item.getHeart() in 20..255) {
                                    index.pushMap(record("HEART_RATE", item.getHeart().toDouble(), "bpm", recordedAt))
                                    if (isNew) emitHealthSample("HEART_RATE", item.getHeart().toDouble(), "bpm", recordedAt = recordedAt)
                                }
                                if (item.getOxygen() in 50..100) {
                                    index.pushMap(record("BLOOD_OXYGEN", item.getOxygen().toDouble(), "%", recordedAt))
                                    if (isNew) emitHealthSample("BLOOD_OXYGEN", item.getOxygen().toDouble(), "%", recordedAt = recordedAt)
                                }
                                if (item.getBloodGlucose() in 0.5f..50f) {
                                    index.pushMap(record("BLOOD_GLUCOSE", item.getBloodGlucose().toDouble(), "mmol/L", recordedAt))
                                    if (isNew) emitHealthSample("BLOOD_GLUCOSE", item.getBloodGlucose().toDouble(), "mmol/L", recordedAt = recordedAt)
                                }
                                // Each metric of a mini-checkup is checked on its own range, so
                                // one record can yield up to four entries. Blood pressure needs
                                // both values in range.
                                if (item.getHighValue() in 40..250 && item.getLowValue() in 30..180) {
                                    val details = Arguments.createMap().apply {
                                        putInt("systolic", item.getHighValue())
                                        putInt("diastolic", item.getLowValue())
                                    }
                                    index.pushMap(record("BLOOD_PRESSURE", item.getHighValue().toDouble(), "mmHg", recordedAt, details))
                                    if (isNew) emitHealthSample("BLOOD_PRESSURE", item.getHighValue().toDouble(), "mmHg", details, recordedAt)
                                }
                            }
                        }
                        override fun onReadProgress(progress: Float) {}
                        override fun onReadComplete() {}
                        override fun onReadFail() {}
                    },
                )
            }

            if (!sameDevice()) {
                finish(); return
            }
            val now = System.currentTimeMillis()
            val currentTimestamp = now / 1000L
            // The in-memory time wins; the stored preference is used only while it is still 0.
            val lastSeconds = lastManualTimestampSeconds.takeIf { it > 0L } ?: prefs.manualMeasureLastTime
            // With no usable last time, the fallback is 12 hours back, e.g. now 1,700,000,000,000
            // ms gives 1,699,956,800,000 ms.
            val fallbackMillis = if (lastSeconds > 0L) lastSeconds * 1000L else now - 12L * 60L * 60L * 1000L
            // 5 days is 432,000,000 ms before now.
            val fiveDaysAgo = now - 5L * 24L * 60L * 60L * 1000L
            val oldestSupportedSeconds = (now - 31L * 24L * 60L * 60L * 1000L) / 1000L
            // Any stored time from 1 up to now starts an incremental read of every manual type
            // from that second. The listener's onReadComplete is empty, so completion is timed:
            // finish runs 4 s after the requests are sent and returns whatever arrived by then.
            if (lastSeconds in 1L..currentTimestamp) {
                manualDataTypes().forEach { type -> readManualType(lastSeconds, type) }
                handler.postDelayed({ finish() }, 4_000)
                return
            }
            // finish is scheduled 4 s after the status callback whatever the status is, and also
            // when the call itself throws.
            fun readRange(targetMillis: Long) {
                runCatching {
                    val calendar = Calendar.getInstance(Locale.CHINA)
                    // A target later than now is clamped to now.
                    calendar.timeInMillis = minOf(targetMillis, now)
                    band.readDeviceHealthDataByTime({ status ->
                        if (status != 0) Log.w("HBandModule", "statistical start read failed: $status")
                        handler.postDelayed({ finish() }, 4_000)
                    }, calendar)
                }.recoverCatching {
                    handler.postDelayed({ finish() }, 4_000)
                }
            }
            if (lastSeconds in 1L until oldestSupportedSeconds) {
                if (!sameDevice()) {
                    finish(); return
                }
                val statusListener = runCatching {
                    band.javaClass.getMethod(
                        "setYqBleConnStatusChangeListener",
                        Class.forName("com.yzq.zxinglibrary.bean.YqDeviceManager\$OnBleConnStatusChangeListener")
                    )
                }.getOrNull()
                if (statusListener == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        finish()
                    } else {
                        manualDataTypes().forEach { type -> readManualType(fallbackMillis / 1000L, type) }
                        handler.postDelayed({ finish() }, 4_000)
                    }
                    return
                }
                val openLegacy = { type: DeviceManualDataType ->
                    if (sameDevice()) readManualType(fallbackMillis / 1000L, type)
                }
                Proxy.newProxyInstance(
                    javaClass.classLoader,
                    arrayOf(Class.forName("com.yzq.zxinglibrary.bean.YqDeviceManager\$OnBleConnStatusChangeListener"))
                ) { _, method, args ->
                    if (method.name == "readOriginProgress" &&
                        ((args?.getOrNull(2) as? Number)?.toInt() ?: -1) >= 100
                    ) {
                        handler.postDelayed({
                            manualDataTypes().forEach { type -> openLegacy(type) }
                            handler.postDelayed({ finish() }, 1_500)
                        }, 200)
                    }
                    null
                }.let { legacyListener ->
                    runCatching {
                        statusListener.invoke(band, arrayOf(legacyListener))
                        val calendar = Calendar.getInstance(Locale.CHINA)
                        calendar.timeInMillis = fallbackMillis
                        if (!sameDevice()) {
                            finish(); return
                        }
                        band.readOriginData { status -> if (status != 0) openLegacy(DeviceManualDataType.HEART_RATE) }
                    }.onFailure {
                        manualDataTypes().forEach { type -> openLegacy(type) }
                    }
                }
                handler.postDelayed({ finish() }, 18_000)
                return
            }
            if (lastSeconds in (oldestSupportedSeconds + 1L)..currentTimestamp) {
                manualDataTypes().forEach { type ->
                    if (!sameDevice()) {
                        finish(); return
                    }
                    readManualType(lastSeconds, type)
                }
                if (!sameDevice()) finish()
                else handler.postDelayed({ finish() }, 4_000)
                return
            }
            val lastMatchesRangeStart = lastSeconds > 0L && kotlin.math.abs(lastSeconds * 1000L - fiveDaysAgo) <= 1_000L
            val firstRangeMillis =
                if (lastMatchesRangeStart) (now - 25L * 24L * 60L * 60L * 1000L).coerceAtLeast(0L) else fiveDaysAgo
            // This is reached when lastSeconds is 0 or below, or lies in the future. The
            // statistical read starts at firstRangeMillis, and an exception still settles the
            // promise.
            try {
                readRange(firstRangeMillis)
            } catch (error: Exception) {
                finish()
            }
        }

        // Resolved by reflection; any missing class, field or method yields false.
        val isAm78Family = runCatching {
            val constant = Class.forName("com.evmero.protocol.util.SixCodeConstant")
            val key = constant.getField("SDK_AM78").get(null)
            Class.forName("com.evmero.protocol.shareprence.VpCmdParmsSgin").getMethod("getInstance").invoke(null)
                .javaClass.getMethod("getValue", String::class.java).invoke(null, key) as Boolean
        }.getOrDefault(false)
        // The manual measure time is saved unless the device is below Android 13 and in the AM78
        // family.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || !isAm78Family) {
            prefs.saveManualMeasureTime(System.currentTimeMillis(), "$macAddress-evmero")
        }
        prefs.putLatestDeviceDataSyncTime(System.currentTimeMillis())
        // A failed start marker is only logged; the read still goes ahead if the device is
        // unchanged.
        band.readOriginStart { status ->
            if (status != 0) {
                Log.w("HBandModule", "manual sync start marker failed: $status")
            }
            if (!sameDevice()) {
                finish()
                return@readOriginStart
            }
            // Realtime heart-rate detection is stopped before the manual records are read.
            if (wasRealtimeActive && heartSupported) {
                // beginManualRead only runs from the stop callback. If that callback never fires,
                // the 30 s timeout rejects the promise.
                manager.stopDetectHeart { _ ->
                    realtimeHeartActive = false
                    beginManualRead()
                }
            } else {
                beginManualRead()
            }
        }
    }

    /**
     * Every enum constant is requested, each with its own readDeviceManualData call.
     */
    private fun manualDataTypes(): List<DeviceManualDataType> = DeviceManualDataType.values().toList()

    /**
     * Seconds and milliseconds are zeroed, e.g. 10:15:42.318 becomes 10:15:00.000 before
     * formatting in UTC. A missing time or any exception gives the current time.
     */
    private fun recordedAt(date: OriginData): String =
        try {
            val time = date.getmTime()?.toCalendar()?.apply {
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }?.time ?: Date()
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(time)
        } catch (_: Exception) {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
        }

    /**
     * Millisecond epoch time as an ISO-8601 UTC string, e.g. 0 gives 1970-01-01T00:00:00.000Z.
     */
    private fun recordedAt(timestampMillis: Long): String =
        try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(timestampMillis))
        } catch (_: Exception) {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
        }

    /**
     * The wrist-raise settings sync is checked before the weather update. Either one rejects the
     * call, and true tells the caller to stop.
     */
    private fun rejectDuringWeather(promise: Promise): Boolean {
        if (wrist.syncing.get()) {
            promise.reject("HBAND_SETTINGS_BUSY", "正在同步抬手亮屏设置，请稍后操作")
            return true
        }
        if (weather.updating.get()) {
            promise.reject("HBAND_WEATHER_BUSY", "正在同步天气，请稍后操作")
            return true
        }
        return false
    }

    /**
     * The quick-measurement revision is captured first. The action is dropped if the measurement
     * has ended or a newer one has started by the time realtime heart rate stops.
     */
    internal fun runAfterRealtimeHeartStops(action: () -> Unit) {
        val revision = quickMeasurementRevision.get()
        fun stillCurrent(): Boolean = quickMeasurementInFlight.get() && quickMeasurementRevision.get() == revision
        if (!stillCurrent()) return
        // Without heart-rate support, nothing needs stopping, so the action runs at once.
        if (!heartSupported) { action(); return }
        try {
            // 必须等实时心率停止后才启动点测。
            manager.stopDetectHeart { status ->
                realtimeHeartActive = false
                if (stillCurrent()) action()
            }
        } catch (_: Exception) {
            // If stopping throws, realtime is treated as stopped and the action still runs when
            // current.
            realtimeHeartActive = false
            if (stillCurrent()) action()
        }
    }

    /**
     * All three checks must hold: state CONNECTED, BLUETOOTH_CONNECT granted on Android 12 and
     * later, and the MAC among bonded devices (case-insensitive). Because && short-circuits,
     * bondedDevices is never read without that permission. A null adapter gives false.
     */
    private fun isConnectedTo(macAddress: String): Boolean {
        val state = VPOperateManager.getMangerInstance(reactApplicationContext).connectState
        return state == ConnectStateEnum.CONNECTED &&
            (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                reactApplicationContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
            ) &&
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.any {
                it.address.equals(macAddress, ignoreCase = true)
            } == true
    }

}
