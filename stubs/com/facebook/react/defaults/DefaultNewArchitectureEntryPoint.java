// Stands in for React Native's DefaultNewArchitectureEntryPoint: no Fabric renderer and no feature flags here.
package com.facebook.react.defaults;

import R4.e_2;

public final class DefaultNewArchitectureEntryPoint {
  private DefaultNewArchitectureEntryPoint() {}

  /** Sets the release level, which only selects feature flags that this stand-in has none of. */
  public static void e(e_2 releaseLevel) {}

  /** Whether Fabric is on: there is no Fabric renderer here. */
  public static boolean a() {
    return false;
  }
}
