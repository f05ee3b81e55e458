/*
 * Tests PangleRewardModule against the ad SDK's TTAdManager.loader, which a test may replace and
 * restoreLoader puts back after each. The module comes from PangleReactPackage over a React
 * context resumed with a new activity. call runs a method with an Answer promise and idles the
 * main looper so posted callbacks settle. The tests cover the outcome when no ad loads, the reward
 * outbox held for each owner until acknowledged, the cooldown after a restricted load error, and
 * which codes and messages isEmergencyError counts.
 */
package com.sellero.health

import android.app.Activity
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PangleRewardTest {
  /**
   * The loader in place before any test, which yields no ad in the first test.
   */
  private val noAdLoader = TTAdManager.loader
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication()).apply {
    // onHostResume gives the module a current activity to show the ad in.
    onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
  }
  private val module = PangleReactPackage().createNativeModules(context).single() as PangleRewardModule
  /**
   * exceptionCooldownSeconds 120 is the value adCooldownRemaining reports after a restricted
   * error.
   */
  private val session = mapOf("id" to "s-1", "appId" to "5123456", "slotId" to "123456789", "rewardName" to "积分",
    "rewardAmount" to 10, "extraToken" to "tok-1", "ownerKey" to "owner-1", "exceptionCooldownSeconds" to 120)

  @After
  fun restoreLoader() {
    TTAdManager.loader = noAdLoader
  }

  private fun call(method: (Promise) -> Unit): Answer = Answer().also { method(it); ShadowLooper.idleMainLooper() }

  private fun showAd() = call { module.showRewardAd(Arguments.makeNativeMap(session), it) }.value as ReadableMap

  private fun pending(owner: String) = (call { module.pendingRewardOutcomes(owner, it) }.value as ReadableArray).toArrayList()

  @Test
  fun adRequestEndsWithoutRewardByDefault() {
    val outcome = showAd()
    assertEquals("FAILED", outcome.getString("status"))
    // A plain failure carries no failureKind.
    assertFalse(outcome.hasKey("failureKind"))
    assertEquals(emptyList<Any>(), pending("owner-1"))
    // Changing appId alone makes the same session invalid.
    assertEquals("PANGLE_SESSION_INVALID", call { module.showRewardAd(Arguments.makeNativeMap(session + ("appId" to "6123456")), it) }.code)
  }

  @Test
  fun validRewardStaysInOutboxUntilItsOwnerAcknowledges() {
    val ad = object : TTRewardVideoAd {
      lateinit var listener: TTRewardVideoAd.RewardAdInteractionListener
      override fun setRewardAdInteractionListener(listener: TTRewardVideoAd.RewardAdInteractionListener) { this.listener = listener }
      // When shown, the ad grants the reward and closes at once.
      override fun showRewardVideoAd(activity: Activity) { listener.onRewardArrived(true, 0, null); listener.onAdClose() }
    }
    TTAdManager.loader = TTAdNative { _, listener -> listener.onRewardVideoCached(ad) }
    assertEquals("REWARD_ARRIVED", showAd().getString("status"))
    val record = listOf(mapOf("id" to "s-1", "extraToken" to "tok-1"))
    // owner-2 sees nothing, and its acknowledgement leaves owner-1's record in place.
    assertEquals(emptyList<Any>(), pending("owner-2"))
    call { module.acknowledgeRewardOutcome("owner-2", "s-1", it) }
    assertEquals(record, pending("owner-1"))
    // Only the owning key's acknowledgement empties the outbox.
    call { module.acknowledgeRewardOutcome("owner-1", "s-1", it) }
    assertEquals(emptyList<Any>(), pending("owner-1"))
  }

  @Test
  fun restrictedLoadErrorStartsCooldownThatSkipsTheSdk() {
    var loads = 0
    // The message keeps its backslashes, {\"reason\": 112}, yet code 20001 with reason 112 still
    // reads as restricted.
    TTAdManager.loader = TTAdNative { _, listener -> loads++; listener.onError(20001, "{\\\"reason\\\": 112}") }
    assertEquals("RESTRICTED", showAd().getString("failureKind"))
    assertEquals(120, call { module.adCooldownRemaining(it) }.value)
    val outcome = showAd()
    assertEquals("FAILED" to "RESTRICTED", outcome.getString("status") to outcome.getString("failureKind"))
    // The second showAd fails as RESTRICTED without asking the loader again, so loads stays at 1.
    assertEquals(1, loads)
  }

  @Test
  fun emergencyErrorsAreCodeMinus8Or20001WithReason112Or209Or228() {
    // -8 counts with no message at all.
    assertTrue(RiskErrorKt.isEmergencyError(-8, null))
    // 20001 and the reason may both come from the message, as 20001_209 or a case-insensitive
    // REASON = '228'.
    assertTrue(RiskErrorKt.isEmergencyError(0, "load failed: 20001_209"))
    assertTrue(RiskErrorKt.isEmergencyError(0, "code 20001, REASON = '228'"))
    // 113 is not among the reasons.
    assertFalse(RiskErrorKt.isEmergencyError(20001, "reason: 113"))
    // Reason 112 without 20001 does not count.
    assertFalse(RiskErrorKt.isEmergencyError(40000, "reason: 112"))
    // 20001 inside 120001 does not count, so the code must stand alone.
    assertFalse(RiskErrorKt.isEmergencyError(0, "120001_112"))
  }
}
