// Stands in for React Native's WritableArray.
package com.facebook.react.bridge;

public class WritableArray extends ReadableArray {
  public void pushMap(ReadableMap value) {
    values.add(value);
  }

  public void clear() {
    values.clear();
  }
}
