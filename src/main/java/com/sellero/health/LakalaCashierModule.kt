/*
 * Opens the in-app cashier activity from React Native and settles one JS promise when that
 * activity returns. The checkout URL is checked with the activity's UrlValidator before anything
 * starts. pendingPayment holds the single open payment; onActivityResult or invalidate settles it,
 * and only on the UI thread.
 */
package com.sellero.health

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil

class LakalaCashierModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * At most one payment is open at a time. The promise is set just before launch and cleared
   * whenever it is settled or the launch fails.
   */
  private var pendingPayment: Promise? = null
  private val requestCode = 46920
  private val activityListener =
    object : BaseActivityEventListener() {
      override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
      ) {
        // The parameter shadows the field, hence the qualified this. The promise resolves with
        // status RETURNED whatever resultCode or data the activity gave back.
        if (requestCode != this@LakalaCashierModule.requestCode) return
        val promise = pendingPayment ?: return
        pendingPayment = null
        promise.resolve(
          Arguments.createMap().apply {
            putString("status", "RETURNED")
          }
        )
      }
    }

  init {
    reactContext.addActivityEventListener(activityListener)
  }

  override fun getName(): String = "G20LakalaPayment"

  @ReactMethod
  fun pay(checkout: ReadableMap, promise: Promise) {
    val counterUrl =
      when {
        // counterUrl is used first; counter_url is read only when counterUrl is absent or null.
        checkout.hasKey("counterUrl") && !checkout.isNull("counterUrl") ->
          checkout.getString("counterUrl")

        checkout.hasKey("counter_url") && !checkout.isNull("counter_url") ->
          checkout.getString("counter_url")

        else -> null
      }
    if (!LakalaCashierActivity.isTrustedCounterUrl(counterUrl)) {
      promise.reject("LAKALA_COUNTER_URL_INVALID", "拉卡拉未返回受信任的应用内收银台地址")
      return
    }

    UiThreadUtil.runOnUiThread {
      // The check runs on the UI thread, where every change to pendingPayment also happens, so two
      // quick calls cannot both open a cashier.
      if (pendingPayment != null) {
        promise.reject("LAKALA_ALREADY_OPEN", "收银台已打开，请先完成或关闭当前支付页面")
        return@runOnUiThread
      }
      val activity = reactContext.currentActivity
      if (activity == null || activity.isFinishing) {
        promise.reject("LAKALA_ACTIVITY_UNAVAILABLE", "当前无法打开应用内拉卡拉收银台")
        return@runOnUiThread
      }
      try {
        pendingPayment = promise
        activity.startActivityForResult(
          Intent(activity, LakalaCashierActivity::class.java).apply {
            // LakalaCashierActivity reads only the extra; data is set as well.
            data = Uri.parse(counterUrl)
            putExtra("com.g20.health.LAKALA_COUNTER_URL", counterUrl)
          },
          requestCode
        )
      } catch (exception: Exception) {
        pendingPayment = null
        promise.reject("LAKALA_CASHIER_OPEN_FAILED", exception)
      }
    }
  }

  override fun invalidate() {
    reactContext.removeActivityEventListener(activityListener)
    // A payment still open when the React context closes is rejected, so the JS caller is never
    // left waiting.
    pendingPayment?.reject(
      "LAKALA_CONTEXT_CLOSED",
      "支付页面已关闭，请从订单页查询付款结果"
    )
    pendingPayment = null
    super.invalidate()
  }
}
