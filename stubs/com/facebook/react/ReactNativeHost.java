// Stands in for React Native's ReactNativeHost: the app's packages and the one React context they share.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactApplicationContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public abstract List<ReactPackage> getPackages();

  /** The context handed to every native module, made on first use. */
  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (reactApplicationContext == null) {
      reactApplicationContext = new ReactApplicationContext(application);
    }
    return reactApplicationContext;
  }
}
