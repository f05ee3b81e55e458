package com.sellero.health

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
import com.evmero.protocol.model.datas.PressureManualData
import com.evmero.protocol.model.datas.SkinConductanceManualData
import com.evmero.protocol.model.enums.DeviceManualDataType

/**
 * One record of a manual-data response: "mini" (a mini check-up), "healthData" (pressure and heart
 * rate) or "cuff" (an air-cuff reading, systolic in heartValue). The timestamp is in seconds.
 */
class DeviceManualData(
    val dataType: String,
    val timestamp: Long,
    val heartValue: Int,
    val bloodPressureHigh: Int,
    val bloodPressureLow: Int,
)

fun interface DeviceManualDataCallback {
    fun onData(data: DeviceManualData)
}

fun interface ManualDataCallback {
    fun onComplete()
}

/**
 * The one open manual-data session of a history sync. A response reaches it only under the
 * session's current request id: its records go to handle, then onComplete; a response that
 * cannot be read goes to invalidResponse.
 */
object ManualDataResponseProcess {
    private var requestId = 0
    private var invalidResponse: (() -> Unit)? = null
    private var handle: DeviceManualDataCallback? = null
    private var onComplete: ManualDataCallback? = null

    fun beginSession(invalidResponse: () -> Unit, handle: DeviceManualDataCallback, onComplete: ManualDataCallback) {
        this.invalidResponse = invalidResponse
        this.handle = handle
        this.onComplete = onComplete
    }

    fun nextRequest(): Int = ++requestId

    fun endSession(requestId: Int) {
        if (requestId != this.requestId) return
        invalidResponse = null
        handle = null
        onComplete = null
    }

    /**
     * Reads the band's stored records of those types since then and hands them on as the response
     * to that request: a pressure reading of the air cuff (measurement mode 1) as "cuff", any other
     * as "healthData", a mini check-up as "mini"; a read that fails as an invalid response.
     */
    fun read(manager: VPOperateManager, requestId: Int, fromSeconds: Long, types: List<DeviceManualDataType>) {
        val records = mutableListOf<DeviceManualData>()
        manager.readDeviceManualData({ code -> if (code != 0) respond(requestId, null) }, fromSeconds, types, types,
            object : IDeviceManualDetectDataListener {
                override fun onBloodPressureDataChange(list: List<BloodPressureManualData>) = list.forEach {
                    records += if (it.measurementMode == 1) DeviceManualData("cuff", it.timeStamp.toLong(), it.systolic, it.systolic, it.diastolic)
                    else DeviceManualData("healthData", it.timeStamp.toLong(), it.heartRate, it.systolic, it.diastolic)
                }
                override fun onMiniCheckupManualDataChange(list: List<MiniCheckupManualData>) = list.forEach {
                    records += DeviceManualData("mini", it.timeStamp.toLong(), it.heart, it.highValue, it.lowValue)
                }
                override fun onReadComplete() = respond(requestId, records)
                override fun onReadFail() = respond(requestId, null)
                override fun onHeartRateDataChange(list: List<HeartRateManualData>) {}
                override fun onBloodGlucoseDataChange(list: List<BloodGlucoseManualData>) {}
                override fun onPressureManualDataChange(list: List<PressureManualData>) {}
                override fun onBloodOxygenDataChange(list: List<BloodOxygenManualData>) {}
                override fun onBodyTemperatureDataChange(list: List<BodyTemperatureManualData>) {}
                override fun onMetoManualDataChange(list: List<MetoManualData>) {}
                override fun onHrvManualDataChange(list: List<HrvManualData>) {}
                override fun onBloodComponentManualDataChange(list: List<BloodComponentManualData>) {}
                override fun onEmotionManualDataChange(list: List<EmotionManualData>) {}
                override fun onFatigueManualDataChange(list: List<FatigueManualData>) {}
                override fun onSkinConductanceManualDataChange(list: List<SkinConductanceManualData>) {}
                override fun onReadProgress(progress: Float) {}
            })
    }

    fun respond(requestId: Int, records: List<DeviceManualData>?) {
        if (requestId != this.requestId) return
        if (records == null) {
            invalidResponse?.invoke()
            return
        }
        records.forEach { handle?.onData(it) }
        onComplete?.onComplete()
    }
}
