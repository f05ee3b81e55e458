/*
 * Exposes background family location controls to JavaScript: start with fresh consent, resume
 * under stored consent, revoke, report status, trigger a check and look up an address for
 * coordinates. Most calls run on the UI thread and read or write static fields of
 * FamilyLocationService, which this module shares with the running service. launch checks app
 * state, login, consent and permissions in that order, then either refreshes the matching
 * session's token or installs a new session with zeroed counters, and starts the service.
 * Lifecycle callbacks copy the app's foreground state into FamilyLocationService.isForeground.
 */
package com.sellero.health

import android.content.Context
import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState

// React bridge for family background-location consent and service control.
class FamilyLocationModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), LifecycleEventListener {

    init {
        // Lets the host callbacks below keep isForeground in step with the app; invalidate removes
        // the listener.
        context.addLifecycleEventListener(this)
    }

    override fun getName(): String = "FamilyBackgroundLocation"

    @ReactMethod
    fun enable(owner: String, token: String, refresh: String, promise: Promise) {
        // Only this path writes consent, so it works for an owner with no stored consent.
        launch(owner, token, refresh, explicitConsent = true, promise = promise)
    }

    @ReactMethod
    fun resume(owner: String, token: String, refresh: String, promise: Promise) {
        // Never writes consent; for an owner without consent, launch resolves with the current
        // status and starts nothing.
        launch(owner, token, refresh, explicitConsent = false, promise = promise)
    }

    @ReactMethod
    fun disable(promise: Promise) {
        // Runs on the UI thread like launch, so a revoke cannot run in the middle of a start.
        UiThreadUtil.runOnUiThread {
            FamilyLocationService.revokeConsent(context)
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun getStatus(owner: String, promise: Promise) {
        // Builds the status on the calling bridge thread, not the UI thread.
        promise.resolve(status(owner))
    }

    @ReactMethod
    fun scheduleCheck(owner: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            val session = FamilyLocationService.currentSession
            val resumed = context.lifecycleState == LifecycleState.RESUMED
            // Rejects unless the app is resumed, the current session belongs to this owner, that
            // owner has consent and the service has reached the foreground.
            if (
                !resumed ||
                session?.owner != owner ||
                !FamilyLocationService.isConsentGiven(context, owner) ||
                !FamilyLocationService.isForegroundStarted
            ) {
                promise.reject("FAMILY_LOCATION_NOT_RUNNING", "请先开启后台定位")
                return@runOnUiThread
            }
            // A plain startService is enough here because the service is already in the
            // foreground.
            context.startService(
                Intent(context, FamilyLocationService::class.java)
                    .setAction("com.g20.health.FAMILY_LOCATION_CHECK")
            )
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun addressForCoordinates(latitude: Double, longitude: Double, promise: Promise) {
        // The promise is resolved from the future's completion callback, on whatever thread
        // completes it.
        AddressResolver.INSTANCE.resolveAddress(context, latitude, longitude)
            .thenAccept { promise.resolve(it) }
    }

    private fun launch(
        owner: String,
        token: String,
        refreshToken: String,
        explicitConsent: Boolean,
        promise: Promise
    ) {
        UiThreadUtil.runOnUiThread {
            try {
                // Checked first, so calls made while the app is in the background fail before any
                // state changes.
                if (context.lifecycleState != LifecycleState.RESUMED ||
                    context.currentActivity == null
                ) {
                    throw IllegalStateException("请在 App 打开时开启后台定位")
                }
                // Only owner and token must be non-blank; an empty refresh token still becomes
                // part of the session identity.
                if (owner.isBlank() || token.isBlank()) {
                    throw IllegalStateException("请先登录")
                }
                if (!explicitConsent && !FamilyLocationService.isConsentGiven(context, owner)) {
                    promise.resolve(status(owner))
                    return@runOnUiThread
                }
                if (!FamilyLocationService.isLocationReady(context)) {
                    throw IllegalStateException("请允许精确位置和通知权限，并开启后台定位通知")
                }
                val current = FamilyLocationService.currentSession
                // For example, the same owner with a new refresh token is not the same session, so
                // the counters below are reset.
                val sameSession = current?.owner == owner && current.refreshToken == refreshToken
                // A different owner or refresh token is refused while the service is in the
                // foreground, before consent is rewritten, so the running owner keeps its consent
                // and the counters below are never reset under a running service.
                if (!sameSession && FamilyLocationService.isForegroundStarted) {
                    throw IllegalStateException("正在切换账号，请稍后重试")
                }
                if (explicitConsent) {
                    // clear() removes any earlier owner's keys, and commit() writes synchronously,
                    // so a failed save can be reported.
                    val saved = context
                        .getSharedPreferences("family_location_consent_v1", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .putString("owner", owner)
                        .putBoolean("enabled", true)
                        .commit()
                    if (!saved) throw IllegalStateException("设置保存失败")
                }
                if (sameSession) {
                    // Only the access token changes; the timestamps and check result carry over.
                    current!!.token = token
                } else {
                    // A new session starts with every timestamp at 0, which status reports as 0.0.
                    FamilyLocationService.currentSession =
                        FamilyLocationService.Session(owner, token, refreshToken)
                    FamilyLocationService.checkResult = ""
                    FamilyLocationService.lastPollMillis = 0L
                    FamilyLocationService.lastRequestMillis = 0L
                    FamilyLocationService.lastReportMillis = 0L
                    FamilyLocationService.lastSelfCheckMillis = 0L
                }
                // Set before starting the service, since the app was just confirmed to be resumed.
                FamilyLocationService.isForeground = true
                val serviceIntent = Intent(context, FamilyLocationService::class.java)
                // On Android O and later, startForegroundService requires the service to call
                // startForeground soon after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
                promise.resolve(status(owner))
            } catch (exception: Exception) {
                // Each validation failure above ends here, and its message becomes the rejection
                // message.
                promise.reject(
                    "FAMILY_LOCATION_START_FAILED",
                    exception.message,
                    exception
                )
            }
        }
    }

    /**
     * Timestamps and lastCheck are reported only for the owner of the current session; any other
     * owner gets zeros and an empty string. Millisecond values are sent as doubles because they
     * exceed the Int range.
     */
    private fun status(owner: String): WritableMap {
        val map = Arguments.createMap()
        val consented = FamilyLocationService.isConsentGiven(context, owner)
        val active = FamilyLocationService.currentSession?.owner == owner
        map.putBoolean("enabled", consented)
        map.putBoolean(
            "running",
            consented && active && FamilyLocationService.isForegroundStarted
        )
        map.putString(
            "message",
            if (consented) FamilyLocationService.statusText else "已关闭"
        )
        map.putDouble(
            "lastPollAt",
            if (active) FamilyLocationService.lastPollMillis.toDouble() else 0.0
        )
        map.putDouble(
            "lastRequestAt",
            if (active) FamilyLocationService.lastRequestMillis.toDouble() else 0.0
        )
        map.putDouble(
            "lastReportAt",
            if (active) FamilyLocationService.lastReportMillis.toDouble() else 0.0
        )
        map.putString(
            "lastCheck",
            if (active) FamilyLocationService.checkResult else ""
        )
        map.putDouble(
            "lastCheckAt",
            if (active) FamilyLocationService.lastSelfCheckMillis.toDouble() else 0.0
        )
        return map
    }

    override fun onHostPause() {
        // Also cleared in onHostDestroy, so the service treats the app as in the background once
        // the host pauses or is torn down.
        FamilyLocationService.isForeground = false
    }

    override fun onHostResume() {
        FamilyLocationService.isForeground = true
    }

    override fun onHostDestroy() {
        FamilyLocationService.isForeground = false
    }

    override fun invalidate() {
        context.removeLifecycleEventListener(this)
        // The listener is removed first, so no lifecycle callback runs during teardown; then
        // consent is revoked on the UI thread.
        UiThreadUtil.runOnUiThread { FamilyLocationService.revokeConsent(context) }
        super.invalidate()
    }
}
