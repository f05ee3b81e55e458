/*
 * Shows a payment cashier page in a WebView, accepting only https URLs on lakala.com or its
 * subdomains. The same check (UrlValidator) guards the launch URL, each navigation in the WebView,
 * and LakalaCashierModule before it opens this activity. The page talks to native code through the
 * LKLWebObject bridge, which can open a WeChat mini program, open an Alipay link or close the
 * screen. Failures are reported to the user with toasts rather than returned to the page.
 */
package com.sellero.health

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.Locale

class LakalaCashierActivity : Activity() {
  /**
   * WebView calls these methods off the main thread, so each one hands its work to runOnUiThread
   * before touching the activity. The bridge ignores extData.
   */
  private class JsBridge(private val activity: LakalaCashierActivity) {
    @JavascriptInterface
    fun jumpWxApplet(userName: String?, path: String?, extData: String?, miniProgramType: Int) {
      activity.runOnUiThread { activity.launchWxMiniProgram(userName, path, miniProgramType) }
    }

    @JavascriptInterface
    fun jumpAlipay(url: String?) {
      activity.runOnUiThread { activity.openAlipayUrl(url) }
    }

    @JavascriptInterface
    fun closeWindow() {
      activity.runOnUiThread { activity.finish() }
    }
  }

  private lateinit var webView: WebView
  private lateinit var progressBar: ProgressBar

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val counterUrl = intent.getStringExtra("com.g20.health.LAKALA_COUNTER_URL")
    // Reads only the extra; a missing or untrusted URL shows a toast and finishes the activity
    // before any view is built.
    if (!UrlValidator.isTrustedCounterUrl(counterUrl)) {
      postToast("收银台地址校验失败")
      finish()
      return
    }
    // The validator already rejects null, so this never throws; it lets counterUrl be used as a
    // non-null String below.
    requireNotNull(counterUrl)

    val root = FrameLayout(this)
    webView = WebView(this).apply {
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.javaScriptCanOpenWindowsAutomatically = false
      settings.allowFileAccess = false
      settings.allowContentAccess = false
      overScrollMode = WebView.OVER_SCROLL_NEVER
      // Registered under LKLWebObject, the name the page's scripts use to reach these methods;
      // onDestroy removes it again.
      addJavascriptInterface(LakalaCashierActivity.JsBridge(this@LakalaCashierActivity), "LKLWebObject")
      webViewClient = CashierWebViewClient()
    }
    progressBar = ProgressBar(this).apply {
      visibility = View.VISIBLE
      isIndeterminate = true
    }

    root.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    root.addView(progressBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    root.setBackgroundColor(Color.WHITE)
    setContentView(root)
    webView.loadUrl(counterUrl)
  }

  override fun onDestroy() {
    // onCreate can finish before webView is assigned when the URL fails validation, so the guard
    // avoids touching an uninitialized lateinit.
    if (::webView.isInitialized) {
      webView.removeJavascriptInterface("LKLWebObject")
      webView.stopLoading()
      webView.destroy()
    }
    super.onDestroy()
  }

  private fun launchWxMiniProgram(userName: String?, path: String?, miniProgramType: Int): Boolean {
    if (userName.isNullOrBlank()) {
      postToast("微信支付跳转信息缺失")
      return false
    }
    if ("YOUR_WECHAT_APP_ID".isBlank()) {
      postToast("微信 App 支付尚未完成星禾开放平台配置")
      return false
    }

    // Only the SDK's test and preview constants pass through; any other value from the page
    // becomes a release launch.
    val programType = when (miniProgramType) {
      WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST -> WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST
      WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW -> WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
      else -> WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
    }

    return try {
      val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
      if (!api.registerApp("YOUR_WECHAT_APP_ID")) {
        postToast("微信应用注册失败，请稍后重试")
        return false
      }
      val req = WXLaunchMiniProgram.Req().apply {
        this.userName = userName
        this.path = path.orEmpty()
        miniprogramType = programType
      }
      val sent = api.sendReq(req)
      if (!sent) postToast("未能拉起微信，请确认微信已安装并完成应用配置")
      sent
    } catch (exception: Exception) {
      postToast("未能拉起微信，请确认微信已安装并完成应用配置")
      false
    }
  }

  private fun openAlipayUrl(rawUrl: String?): Boolean {
    val uri = rawUrl?.let(Uri::parse)
    val scheme = uri?.scheme?.lowercase(Locale.ROOT)
    // Only the alipay, alipays and alipayqr schemes (compared in lower case) are accepted;
    // anything else, including null, is refused with a toast.
    if (uri == null || scheme !in setOf("alipay", "alipays", "alipayqr")) {
      postToast("支付宝跳转地址校验失败")
      return false
    }
    return try {
      // setPackage limits the intent to the Alipay app. If that app is missing,
      // ActivityNotFoundException is caught and a toast is shown.
      startActivity(
        Intent(Intent.ACTION_VIEW, uri).setPackage("com.eg.android.AlipayGphone")
      )
      true
    } catch (exception: ActivityNotFoundException) {
      postToast("未检测到支付宝，请安装或更新后重试")
      false
    }
  }

  private fun postToast(message: String) {
    runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
  }

  companion object UrlValidator {
    fun isTrustedCounterUrl(value: String?): Boolean {
      val uri = value?.let(Uri::parse) ?: return false
      if (!uri.scheme.equals("https", ignoreCase = true)) return false
      val host = uri.host?.lowercase(Locale.ROOT) ?: return false
      return host == "lakala.com" || host.endsWith(".lakala.com")
    }
  }

  private inner class CashierWebViewClient : WebViewClient() {
    /**
     * Returning false lets the WebView load the URL itself; returning true cancels the load. Any
     * non-Lakala URL, including alipay: links, is cancelled here, so such links are opened only
     * through jumpAlipay.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val target = request.url?.toString()
      if (UrlValidator.isTrustedCounterUrl(target)) {
        return false
      }
      postToast("已阻止非拉卡拉收银台跳转")
      return true
    }

    override fun onPageFinished(view: WebView, url: String) {
      super.onPageFinished(view, url)
      progressBar.visibility = View.GONE
    }
  }

}
