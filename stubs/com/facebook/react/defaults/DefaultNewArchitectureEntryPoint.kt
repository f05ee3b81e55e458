// Stands in for React Native's DefaultNewArchitectureEntryPoint: no Fabric renderer and no feature flags here.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** The release level, which only selects feature flags that this stand-in has none of. */
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /** Whether Fabric is on: there is no Fabric renderer here. */
  @JvmStatic val fabricEnabled: Boolean = false
}
