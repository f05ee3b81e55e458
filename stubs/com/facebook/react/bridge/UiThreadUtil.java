// Stands in for React Native's UiThreadUtil.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
  private UiThreadUtil() {}

  /** Posts to the main looper; false when the looper is quitting. */
  public static boolean runOnUiThread(Runnable runnable) {
    return new Handler(Looper.getMainLooper()).post(runnable);
  }
}
