// Stands in for React Native's ReactActivityDelegate: names the JS component the activity shows.
package com.facebook.react;

public class ReactActivityDelegate {
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }
}
