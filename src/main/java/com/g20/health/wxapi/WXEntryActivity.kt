/*
 * Receives callbacks that the WeChat Open SDK delivers to this activity. On creation it registers
 * the app id, then hands the launching intent to the SDK. Any request or response that comes back
 * closes the activity. If the app id string is blank, it closes without registering.
 */
package com.g20.health.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
  private var api: IWXAPI? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if ("WECHAT_APP_ID_PLACEHOLDER".isBlank()) {
      finish()
      return
    }
    val wxApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", true)
    wxApi.registerApp("WECHAT_APP_ID_PLACEHOLDER")
    wxApi.handleIntent(intent, this)
    api = wxApi
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    // If onCreate returned early, api is still null, so a new intent just closes the activity.
    api?.handleIntent(intent, this) ?: finish()
  }

  override fun onReq(req: BaseReq) {
    finish()
  }

  override fun onResp(resp: BaseResp) {
    finish()
  }
}
