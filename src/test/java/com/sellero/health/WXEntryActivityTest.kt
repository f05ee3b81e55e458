/*
 * Checks that WXEntryActivity is exported, starts and finishes when a WeChat response is delivered
 * through ExampleHost, and stays open for a new intent carrying no WeChat data.
 */
package com.sellero.health

import android.content.Intent
import com.g20.health.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
  @Test
  fun closesOnWeChatsAnswerAndStaysForOtherIntents() {
    val info = RuntimeEnvironment.getApplication().packageManager.getActivityInfo(
      android.content.ComponentName("com.g20.health", "com.g20.health.wxapi.WXEntryActivity"), 0)
    // Exported, as it must be for another app to start it.
    assertTrue(info.exported)
    ExampleHost.start()
    assertEquals(
      listOf("""{"started":"com.g20.health.wxapi.WXEntryActivity"}""", """{"finished":"com.g20.health.wxapi.WXEntryActivity"}"""),
      ExampleHost.wechat("""{"errCode": -2, "extMsg": "o=7"}"""))
    // An empty intent, then another through newIntent: neither holds a WeChat response.
    val controller = Robolectric.buildActivity(WXEntryActivity::class.java, Intent()).create()
    controller.newIntent(Intent())
    // So the activity stays open.
    assertFalse(controller.get().isFinishing)
  }
}
