package com.sellero.health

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
