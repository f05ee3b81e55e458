// Stands in for React Native's DefaultReactNativeHost: f() is the developer-support switch, j() the new-architecture one.
package com.facebook.react.defaults;

import android.app.Application;
import com.facebook.react.ReactNativeHost;

public abstract class DefaultReactNativeHost extends ReactNativeHost {
  protected DefaultReactNativeHost(Application application) {
    super(application);
  }

  protected abstract String getJSMainModuleName();

  protected abstract boolean f();

  protected abstract boolean j();
}
