// Stands in for React Native's entry point that loads its native libraries; there are none to load here.
package com.facebook.react;

import android.content.Context;

public final class M_2 {
  private M_2() {}

  public static void a(Context context) {}
}
