// Stands in for React Native's ReactNativeApplicationEntryPoint, which loads its native libraries; there are none to load here.
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  public static void loadReactNative(Context context) {}
}
