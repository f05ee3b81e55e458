/*
 * Exposes rewarded-video ads to React Native and keeps two private preference stores: one holds a
 * load cooldown deadline, the other is an outbox of valid rewards. showRewardAd validates a
 * session map, then checks the cooldown, the activity and whether a request is already busy, all
 * on the UI thread. It then goes through ensureSdkStarted to requestRewardAd, which loads the ad,
 * shows it and resolves the promise exactly once. Rewards that arrive are written to the outbox
 * keyed by session id. JavaScript reads them with pendingRewardOutcomes and removes them with
 * acknowledgeRewardOutcome.
 */
package com.sellero.health

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.sellero.health.RiskErrorKt.elapsedSeconds
import com.sellero.health.RiskErrorKt.isEmergencyError
import org.json.JSONObject

class PangleRewardModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Set just before a cached ad is shown and cleared in resolveOnce. While it is non-null,
     * showRewardAd rejects new requests.
     */
    private var currentAd: TTRewardVideoAd? = null
    /**
     * Holds a fresh identity token for each showRewardAd call. Callbacks compare it with ===, so
     * late callbacks from a request that is no longer current do nothing.
     */
    private var activeRequest: Any? = null
    /**
     * Set only after the SDK starts successfully. A later call with a different appId is rejected
     * rather than started again.
     */
    @Volatile private var initializedAppId: String? = null
    /**
     * True from the start of init until the success or fail callback, or until a thrown exception.
     * It blocks new requests meanwhile.
     */
    @Volatile private var sdkStarting = false
    /**
     * Cooldown deadline in epoch milliseconds; 0 means there is none. onError mirrors it into
     * cooldownStore under "until" so a restart still honours it.
     */
    private var cooldownUntil = 0L
    private val cooldownStore by lazy { reactContext.getSharedPreferences("pangle-load-cooldown-v1", Context.MODE_PRIVATE) }
    /**
     * Each entry's key is a session id and its value is a JSON string with id, extraToken and
     * ownerKey. It is written in onRewardArrived and read or deleted only by the two bridge
     * methods below.
     */
    private val pendingRewards by lazy { reactContext.getSharedPreferences("pangle-valid-reward-outbox-v1", Context.MODE_PRIVATE) }

    override fun getName() = "G20PangleReward"

    /** 取内存与本地缓存中较晚的冷却截止时间，计算剩余秒数。 */
    private fun cooldownSeconds(): Int =
        elapsedSeconds(maxOf(cooldownUntil, cooldownStore.getString("until", null)?.toLongOrNull() ?: 0L), System.currentTimeMillis())

    /** 返回广告加载冷却的剩余秒数。 */
    @ReactMethod
    fun adCooldownRemaining(promise: Promise) {
        // Runs on the UI thread, which is the same thread onError uses to write cooldownUntil.
        UiThreadUtil.runOnUiThread {
            promise.resolve(cooldownSeconds())
        }
    }

    /** 返回指定 ownerKey 名下等待确认清理的奖励记录。 */
    @ReactMethod
    fun pendingRewardOutcomes(ownerKey: String, promise: Promise) {
        try {
            val items = Arguments.createArray()
            // Non-string values and unparseable JSON are skipped, so one bad entry does not fail
            // the whole read.
            pendingRewards.all.forEach { (_, value) ->
                val item = (value as? String) ?: return@forEach
                val record = try { JSONObject(item) } catch (error: Exception) { return@forEach }
                if (record.optString("ownerKey") != ownerKey) return@forEach
                // getString throws if id or extraToken is missing; the catch below then rejects
                // the whole call with PANGLE_OUTBOX_READ.
                items.pushMap(Arguments.createMap().apply { putString("id", record.getString("id")); putString("extraToken", record.getString("extraToken")) })
            }
            promise.resolve(items)
        } catch (error: Exception) {
            promise.reject("PANGLE_OUTBOX_READ", error)
        }
    }

    /** 确认后从 outbox 中删除属于该 ownerKey 的记录。 */
    @ReactMethod
    fun acknowledgeRewardOutcome(ownerKey: String, sessionId: String, promise: Promise) {
        try {
            val value = pendingRewards.getString(sessionId, null)
            // A missing entry or an owner mismatch still resolves without deleting, so repeated
            // acknowledgements succeed. Only malformed JSON or a commit that returns false
            // rejects.
            if (value != null && JSONObject(value).optString("ownerKey") == ownerKey && !pendingRewards.edit().remove(sessionId).commit()) throw IllegalStateException("广告确认记录保存失败")
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("PANGLE_OUTBOX_ACK", error)
        }
    }

    @ReactMethod
    fun showRewardAd(session: ReadableMap, promise: Promise) {
        val id = SessionFields.readString(session, "id")
        val appId = SessionFields.readString(session, "appId")
        val slotId = SessionFields.readString(session, "slotId")
        val rewardName = SessionFields.readString(session, "rewardName")
        val extraToken = SessionFields.readString(session, "extraToken")
        val ownerKey = SessionFields.readString(session, "ownerKey")
        val rewardAmount = SessionFields.readInt(session, "rewardAmount")
        // Any missing or unreadable field rejects before any state is touched.
        if (id == null || appId == null || slotId == null || rewardName == null || extraToken == null || rewardAmount == null || ownerKey == null) {
            promise.reject("PANGLE_SESSION_INVALID", "广告奖励会话参数无效")
            return
        }
        // appId must be seven digits starting with 5 and slotId nine digits starting with 1. For
        // example, "5123456" passes while "512345" fails. rewardAmount must be at least 1.
        if (!Regex("^5\\d{6}$").matches(appId) || !Regex("^1\\d{8}$").matches(slotId) || rewardAmount <= 0) {
            promise.reject("PANGLE_SESSION_INVALID", "广告奖励会话配置无效")
            return
        }
        // All remaining checks and every change to activeRequest, currentAd and sdkStarting happen
        // on the UI thread.
        UiThreadUtil.runOnUiThread {
            // An active cooldown resolves rather than rejects, using the same FAILED/RESTRICTED
            // shape that onError produces.
            if (cooldownSeconds() > 0) {
                promise.resolve(Arguments.createMap().apply {
                    putString("status", "FAILED")
                    putString("failureKind", "RESTRICTED")
                    putString("message", "广告请求暂时受限，请等待冷却结束后手动重试。冷却结束不代表广告限制已解除。")
                })
                return@runOnUiThread
            }
            val activity = reactContext.currentActivity
            if (activity == null || activity.isFinishing) {
                promise.reject("PANGLE_ACTIVITY_UNAVAILABLE", "当前无法打开广告，请回到掌福熊后重试")
                return@runOnUiThread
            }
            // Allows only one request at a time: during SDK start-up, during a load, or while an
            // ad is on screen.
            if (activeRequest != null || currentAd != null || sdkStarting) {
                promise.reject("PANGLE_REQUEST_IN_PROGRESS", "广告正在准备中，请稍后再试")
                return@runOnUiThread
            }
            val request = Any()
            activeRequest = request
            // The failure callback clears the token only if it still belongs to this call.
            ensureSdkStarted(appId, promise, { if (activeRequest === request) activeRequest = null }) {
                if (activeRequest === request) {
                    // A missing value, or one outside 0..86400, falls back to 60. For example,
                    // 90000 becomes 60, and 0 turns off the cooldown for emergency errors.
                    val exceptionCooldownSeconds = SessionFields.readInt(session, "exceptionCooldownSeconds")?.takeIf { it in 0..86_400 } ?: 60
                    requestRewardAd(activity, id, slotId, rewardName, rewardAmount, extraToken, ownerKey, promise, request, exceptionCooldownSeconds)
                }
            }
        }
    }

    /**
     * Either calls next, or calls onFailure and rejects the promise; the local resolved flag stops
     * both from happening.
     */
    private fun ensureSdkStarted(appId: String, promise: Promise, onFailure: () -> Unit, next: () -> Unit) {
        val current = initializedAppId
        if (TTAdSdk.isSdkReady() && current == appId) {
            next()
            return
        }
        // When appId matches but the SDK is not ready, execution falls through and init and start
        // run again.
        if (current != null && current != appId) {
            onFailure()
            promise.reject("PANGLE_APP_ID_CHANGED", "广告应用配置已变化，请重新启动应用")
            return
        }
        sdkStarting = true
        // Only the first of success, fail or a thrown exception acts; any later one returns at
        // once.
        var resolved = false
        try {
            TTAdSdk.init(
                reactContext.applicationContext,
                TTAdConfig.Builder()
                    .appId(appId)
                    .appName("掌福熊")
                    .useMediation(true)
                    .supportMultiProcess(false)
                    .customController(SessionFields.customController())
                    .build()
            )
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() = UiThreadUtil.runOnUiThread {
                    if (resolved) return@runOnUiThread
                    resolved = true
                    sdkStarting = false
                    // initializedAppId is recorded only on success, so after a failed start a
                    // retry may use any appId.
                    initializedAppId = appId
                    next()
                }

                override fun fail(code: Int, message: String?) = UiThreadUtil.runOnUiThread {
                    if (resolved) return@runOnUiThread
                    resolved = true
                    sdkStarting = false
                    onFailure()
                    promise.reject("PANGLE_INIT_FAILED", "广告组件初始化失败($code)：${message ?: "未知原因"}")
                }
            })
        } catch (error: Exception) {
            // This path covers init or start throwing synchronously, before either callback runs.
            if (resolved) return
            resolved = true
            sdkStarting = false
            onFailure()
            promise.reject("PANGLE_INIT_FAILED", error)
        }
    }

    /**
     * The resolved, rewardSaved and adShown locals belong to this one request and are shared by
     * every listener closure below.
     */
    private fun requestRewardAd(
        activity: Activity,
        sessionId: String,
        slotId: String,
        rewardName: String,
        rewardAmount: Int,
        extraToken: String,
        ownerKey: String,
        promise: Promise,
        request: Any,
        exceptionCooldownSeconds: Int,
    ) {
        var resolved = false
        var rewardSaved = false
        var adShown = false

        /** 每个请求只回传一次结果，且仅在它仍是当前请求时回传。 */
        fun resolveOnce(status: String, message: String? = null, restricted: Boolean = false) {
            // Stale or repeated calls are ignored, so the promise settles once even if close,
            // error and exception paths all fire.
            if (resolved || activeRequest !== request) return
            resolved = true
            // Clearing both fields lets the next showRewardAd call pass the busy check.
            currentAd = null
            activeRequest = null
            promise.resolve(Arguments.createMap().apply {
                putString("status", status)
                message?.let { putString("message", it) }
                if (restricted) putString("failureKind", "RESTRICTED")
            })
        }

        try {
            // The session id goes in as the user id and extraToken as an extra object, tying the
            // SDK's reward to this session.
            val adSlot = AdSlot.Builder()
                .setCodeId(slotId)
                .setOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setUserID(sessionId)
                .setMediationAdSlot(
                    MediationAdSlot.Builder()
                        .setRewardName(rewardName)
                        .setRewardAmount(rewardAmount)
                        .setExtraObject("gromoreExtra", extraToken)
                        .setExtraObject("show_adn_load_error_detail", true)
                        .build(),
                )
                .build()

            TTAdSdk.getAdManager().createAdNative(activity)
                .loadRewardVideoAd(
                    adSlot,
                    object : TTAdNative.RewardVideoAdListener {
                        // Only the cached callback that carries an ad does anything, so the ad is
                        // shown once it is cached.
                        override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) = Unit
                        override fun onRewardVideoCached() = Unit

                        override fun onRewardVideoCached(ad: TTRewardVideoAd?) = UiThreadUtil.runOnUiThread {
                            // adShown stops a second cached callback from showing the ad again.
                            if (resolved || activeRequest !== request || adShown) return@runOnUiThread
                            if (ad == null) {
                                resolveOnce("FAILED", "广告资源无效")
                                return@runOnUiThread
                            }
                            adShown = true
                            currentAd = ad
                            ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                                override fun onAdShow() = Unit
                                override fun onAdVideoBarClick() = Unit
                                // A playback error resolves FAILED even if a reward was already
                                // saved; that record stays in the outbox for
                                // pendingRewardOutcomes.
                                override fun onVideoError() = UiThreadUtil.runOnUiThread {
                                    resolveOnce("FAILED", "广告播放失败")
                                }

                                // Reward verification is ignored; only onRewardArrived records
                                // rewards.
                                override fun onRewardVerify(
                                    rewardVerify: Boolean,
                                    rewardAmount: Int,
                                    rewardName: String?,
                                    code: Int,
                                    message: String?,
                                ) = Unit

                                override fun onSkippedVideo() = Unit
                                override fun onVideoComplete() = Unit

                                override fun onRewardArrived(
                                    isRewardValid: Boolean,
                                    rewardType: Int,
                                    extraInfo: Bundle?,
                                ) = UiThreadUtil.runOnUiThread {
                                    // Invalid rewards and rewards for a stale request are dropped.
                                    if (resolved || activeRequest !== request || !isRewardValid) return@runOnUiThread
                                    rewardSaved = true
                                    val payload = JSONObject().put("id", sessionId).put("extraToken", extraToken).put("ownerKey", ownerKey)
                                    // commit writes synchronously, so the record is stored before
                                    // onAdClose reports REWARD_ARRIVED. A repeat for the same
                                    // session overwrites the same key.
                                    pendingRewards.edit().putString(sessionId, payload.toString()).commit()
                                }

                                override fun onAdClose() = UiThreadUtil.runOnUiThread {
                                    // Closing after a saved reward reports REWARD_ARRIVED;
                                    // otherwise it reports CLOSED.
                                    resolveOnce(if (rewardSaved) "REWARD_ARRIVED" else "CLOSED")
                                }
                            })
                            // If show throws, the request settles as FAILED, which also clears
                            // currentAd.
                            try {
                                ad.showRewardVideoAd(activity)
                            } catch (error: Exception) {
                                resolveOnce(
                                    "FAILED",
                                    "广告展示失败：${error.message ?: "未知原因"}",
                                )
                            }
                        }

                        override fun onError(code: Int, message: String?) = UiThreadUtil.runOnUiThread {
                            // Load errors arriving after the ad is shown are ignored.
                            if (resolved || activeRequest !== request || adShown) return@runOnUiThread
                            // The three session values are masked before logging, and the detail
                            // is capped at 4000 characters.
                            val safeDetail = (message ?: "unknown")
                                .replace(extraToken, "[redacted]")
                                .replace(sessionId, "[redacted]")
                                .replace(ownerKey, "[redacted]")
                                .take(4_000)
                            Log.w("G20PangleLoad", "code=$code detail=$safeDetail")
                            // isEmergencyError decides whether the error counts as restricted,
                            // which also sets failureKind RESTRICTED.
                            val limited = isEmergencyError(code, message)
                            if (limited && exceptionCooldownSeconds > 0) {
                                // For example, 60 seconds gives a deadline of now plus 60000 ms,
                                // which is persisted so cooldownSeconds sees it after a restart.
                                cooldownUntil = System.currentTimeMillis() + exceptionCooldownSeconds * 1_000L
                                cooldownStore.edit().putString("until", cooldownUntil.toString()).commit()
                            }
                            resolveOnce(
                                "FAILED",
                                when {
                                    limited && exceptionCooldownSeconds > 0 -> "广告请求暂时受限，请等待冷却结束后手动重试。冷却结束不代表广告限制已解除。"
                                    limited -> "广告暂时不可用，请稍后再试，避免连续重复请求。本次未领取奖励，也不会扣除积分。"
                                    else -> "暂时未能加载广告，请稍后再试。本次未领取奖励，也不会扣除积分。（$code）"
                                },
                                limited,
                            )
                        }
                    },
                )
        } catch (error: Exception) {
            // This catches exceptions thrown while the slot is built or the load is started.
            resolveOnce("FAILED", "暂时未能加载广告，请稍后再试。本次未领取奖励，也不会扣除积分。")
        }
    }
}
