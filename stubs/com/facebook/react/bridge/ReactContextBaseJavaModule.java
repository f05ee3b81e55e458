// Stands in for React Native's ReactContextBaseJavaModule: the base of every native module.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule() {
    this(null);
  }

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactApplicationContext = reactContext;
  }

  /** The name JS knows the module by. */
  public abstract String getName();

  /** Values JS reads from the module without a call; null when there are none. */
  public Map<String, Object> getConstants() {
    return null;
  }

  /** Called when the React instance goes away. */
  public void invalidate() {}

  public final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }
}
