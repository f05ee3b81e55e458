// Stands in for React Native's DefaultReactNativeHost: getUseDeveloperSupport() is the developer-support switch, isNewArchEnabled the new-architecture one.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) :
    ReactNativeHost(application) {
  protected abstract fun getJSMainModuleName(): String

  protected abstract fun getUseDeveloperSupport(): Boolean

  protected abstract val isNewArchEnabled: Boolean
}
