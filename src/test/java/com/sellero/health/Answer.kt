package com.sellero.health

import com.facebook.react.bridge.Promise

/** Records how a module settled one call, as the JS side would see it. */
class Answer : Promise {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
  }
}
