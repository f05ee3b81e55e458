package com.sellero.health

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, instrumentedPackages = ["com.tencent.mm.opensdk"])
class LakalaCashierTest {
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  private val module = LakalaCashierPackage().createNativeModules(context).single() as LakalaCashierModule

  private fun pay(checkout: Map<String, String>) =
    Answer().also { module.pay(Arguments.makeNativeMap(checkout), it); ShadowLooper.idleMainLooper() }

  @Test
  fun payOpensCashierAndResolvesReturnedWhenItCloses() {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(host)
    val answer = pay(mapOf("counter_url" to "https://q.lakala.com/pay?o=7"))
    val started = shadowOf(host).nextStartedActivityForResult
    assertEquals(LakalaCashierActivity::class.java.name, started.intent.component!!.className)
    assertEquals("https://q.lakala.com/pay?o=7", started.intent.getStringExtra("com.g20.health.LAKALA_COUNTER_URL"))
    assertEquals("LAKALA_ALREADY_OPEN", pay(mapOf("counterUrl" to "https://q.lakala.com/pay?o=8")).code)
    // The cashier never sets a result: the module reports only that it closed.
    context.onActivityResult(host, started.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals("RETURNED", (answer.value as ReadableMap).getString("status"))
  }

  @Test
  fun payRejectsUntrustedUrlAndMissingActivity() {
    assertEquals("LAKALA_COUNTER_URL_INVALID", pay(mapOf("counterUrl" to "https://lakala.com.evil.example/pay")).code)
    assertEquals("LAKALA_ACTIVITY_UNAVAILABLE", pay(mapOf("counterUrl" to "https://q.lakala.com/pay")).code)
  }

  private fun cashier(url: String) = Robolectric.buildActivity(
    LakalaCashierActivity::class.java,
    Intent().putExtra("com.g20.health.LAKALA_COUNTER_URL", url)
  ).create().get()

  private fun webViewOf(activity: LakalaCashierActivity) =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

  private fun bridgeCall(webView: WebView, method: String, vararg args: Any?) {
    val bridge = shadowOf(webView).getJavascriptInterface("LKLWebObject")
    bridge.javaClass.declaredMethods.single { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    ShadowLooper.idleMainLooper()
  }

  @Test
  fun cashierLoadsPageAndBridgesLaunches() {
    val activity = cashier("https://pay.lakala.com/counter?o=1")
    val webView = webViewOf(activity)
    assertEquals("https://pay.lakala.com/counter?o=1", shadowOf(webView).lastLoadedUrl)
    // WeChat is not installed here, so the SDK refuses to register the app.
    bridgeCall(webView, "jumpWxApplet", "gh_0123", "pages/pay", null, 1)
    assertEquals("微信应用注册失败，请稍后重试", ShadowToast.getTextOfLatestToast())
    bridgeCall(webView, "jumpAlipay", "https://render.alipay.com/p")
    assertEquals("支付宝跳转地址校验失败", ShadowToast.getTextOfLatestToast())
    assertNull(shadowOf(activity).nextStartedActivity)
    bridgeCall(webView, "jumpAlipay", "alipays://platformapi/startapp?appId=1")
    assertEquals("com.eg.android.AlipayGphone", shadowOf(activity).nextStartedActivity.`package`)
    bridgeCall(webView, "closeWindow")
    assertTrue(activity.isFinishing)
  }

  @Test
  fun onlyHttpsLakalaHostsAreTrusted() {
    assertTrue(LakalaCashierActivity.isTrustedCounterUrl("https://lakala.com/c"))
    assertTrue(LakalaCashierActivity.isTrustedCounterUrl("HTTPS://Q.Pay.LAKALA.com/c"))
    listOf(null, "http://pay.lakala.com/c", "https://evillakala.com/c", "https://lakala.com.evil.example/c")
      .forEach { assertFalse(it, LakalaCashierActivity.isTrustedCounterUrl(it)) }
    assertTrue(cashier("https://evillakala.com/c").isFinishing)
    assertEquals("收银台地址校验失败", ShadowToast.getTextOfLatestToast())

    val webView = webViewOf(cashier("https://pay.lakala.com/c"))
    fun navigate(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = true
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    })
    assertFalse(navigate("https://m.lakala.com/next"))
    assertTrue(navigate("https://evil.example/phish"))
  }
}
