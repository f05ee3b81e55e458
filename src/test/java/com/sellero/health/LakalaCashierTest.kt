/*
 * Tests the G20LakalaPayment module and LakalaCashierActivity: opening one cashier at a time for a
 * trusted counter URL, the bridge the cashier page calls, and the activity's own URL checks. Calls
 * go through ExampleHost; pay gives up after 500 because the cashier stays open. ExampleHost.back
 * or the page's closeWindow closes it, returning the events that closed lists: the activity
 * finishing, then the pay call resolving RETURNED. The last test builds the activity directly,
 * with the counter URL in its intent extra.
 */
package com.sellero.health

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.react.bridge.ReactContextBaseJavaModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LakalaCashierTest {
  private lateinit var modules: Map<String, ReactContextBaseJavaModule>

  @Before
  fun start() {
    modules = ExampleHost.start()
  }

  /** The cashier stays open until the user closes it, so the call gives up waiting after a moment. */
  private fun pay(checkout: String) = JSONObject(ExampleHost.call(modules, "G20LakalaPayment.pay($checkout)", 500).result)

  private fun code(answer: JSONObject) = answer.getJSONObject("reject").getString("code")

  private val closed = listOf(
    """{"finished":"com.sellero.health.LakalaCashierActivity"}""",
    """{"call":"G20LakalaPayment.pay","resolve":{"status":"RETURNED"}}""",
  )

  @Test
  fun eachCheckoutSettlesReturnedWhenTheCashierCloses() {
    // Two rounds show that once the cashier closes, the next checkout can open.
    repeat(2) {
      // The first pay, given the counter_url key, is not rejected but stays pending, so it times
      // out; $it makes each round's URL differ.
      assertTrue(pay("""{"counter_url": "https://q.lakala.com/pay?o=7$it"}""").has("timeout"))
      // While the cashier is open, another pay is rejected, even with a different URL.
      assertEquals("LAKALA_ALREADY_OPEN", code(pay("""{"counterUrl": "https://q.lakala.com/pay?o=8"}""")))
      // The cashier never sets a result: the module reports only that it closed.
      assertEquals(closed, ExampleHost.back())
    }
  }

  @Test
  fun payRejectsUntrustedUrlAndClosedApp() {
    // A host that only begins with lakala.com is not trusted.
    assertEquals("LAKALA_COUNTER_URL_INVALID", code(pay("""{"counterUrl": "https://lakala.com.evil.example/pay"}""")))
    // After back the module has no activity to open the cashier from, so even a trusted URL is
    // rejected.
    ExampleHost.back()
    assertEquals("LAKALA_ACTIVITY_UNAVAILABLE", code(pay("""{"counterUrl": "https://q.lakala.com/pay"}""")))
  }

  @Test
  fun cashierPageBridgesLaunches() {
    pay("""{"counterUrl": "https://pay.lakala.com/counter?o=1"}""")
    // WeChat is not installed here, so the SDK refuses to register the app.
    assertEquals(listOf("""{"toast":"微信应用注册失败，请稍后重试"}"""), ExampleHost.page("""LKLWebObject.jumpWxApplet("gh_0123", "pages/pay", null, 1)"""))
    // An https Alipay page is refused, while the alipays link below starts the Alipay app's
    // package.
    assertEquals(listOf("""{"toast":"支付宝跳转地址校验失败"}"""), ExampleHost.page("""LKLWebObject.jumpAlipay("https://render.alipay.com/p")"""))
    val alipay = ExampleHost.page("""LKLWebObject.jumpAlipay("alipays://platformapi/startapp?appId=1")""")
    assertEquals("com.eg.android.AlipayGphone", JSONObject(alipay.single()).getJSONObject("started").getString("package"))
    // closeWindow gives the same events as the back key.
    assertEquals(closed, ExampleHost.page("LKLWebObject.closeWindow()"))
  }

  private fun cashier(url: String) = Robolectric.buildActivity(
    LakalaCashierActivity::class.java,
    Intent().putExtra("com.g20.health.LAKALA_COUNTER_URL", url)
  ).create().get()

  /**
   * The WebView is the first child of the content view's first child, so this follows the
   * activity's layout.
   */
  private fun webViewOf(activity: LakalaCashierActivity) =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

  @Test
  fun onlyHttpsLakalaHostsAreTrusted() {
    // Scheme and host match ignoring case, and subdomains of lakala.com such as q.pay are
    // accepted.
    assertTrue(LakalaCashierActivity.isTrustedCounterUrl("https://lakala.com/c"))
    assertTrue(LakalaCashierActivity.isTrustedCounterUrl("HTTPS://Q.Pay.LAKALA.com/c"))
    // Refused: null, plain http, a look-alike prefix, and lakala.com used as a subdomain of
    // another host.
    listOf(null, "http://pay.lakala.com/c", "https://evillakala.com/c", "https://lakala.com.evil.example/c")
      .forEach { assertFalse(it, LakalaCashierActivity.isTrustedCounterUrl(it)) }
    // An untrusted URL in the intent makes the activity finish as it is created and show a toast.
    assertTrue(cashier("https://evillakala.com/c").isFinishing)
    assertEquals("收银台地址校验失败", ShadowToast.getTextOfLatestToast())

    val webView = webViewOf(cashier("https://pay.lakala.com/c"))
    assertEquals("https://pay.lakala.com/c", shadowOf(webView).lastLoadedUrl)
    // shouldOverrideUrlLoading returns false to let the WebView load the page and true to block
    // it.
    fun navigate(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = true
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    })
    // Another lakala.com host loads in place.
    assertFalse(navigate("https://m.lakala.com/next"))
    // Any other host is blocked.
    assertTrue(navigate("https://evil.example/phish"))
  }
}
