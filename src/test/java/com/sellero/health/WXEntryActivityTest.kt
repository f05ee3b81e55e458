package com.sellero.health

import android.content.Intent
import com.g20.health.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, instrumentedPackages = ["com.tencent.mm.opensdk"])
class WXEntryActivityTest {
  @Test
  fun staysForNonWeChatIntentsAndClosesOnResponse() {
    val info = RuntimeEnvironment.getApplication().packageManager.getActivityInfo(
      android.content.ComponentName("com.g20.health", "com.g20.health.wxapi.WXEntryActivity"), 0)
    assertTrue(info.exported)
    val controller = Robolectric.buildActivity(WXEntryActivity::class.java, Intent()).create()
    controller.newIntent(Intent())
    val activity = controller.get()
    assertFalse(activity.isFinishing)
    activity.onResp(WXLaunchMiniProgram.Resp())
    assertTrue(activity.isFinishing)
  }
}
