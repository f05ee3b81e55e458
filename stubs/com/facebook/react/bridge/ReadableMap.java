// Stands in for React Native's ReadableMap: a map that keeps its values in insertion order.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableMap {
  final Map<String, Object> values = new LinkedHashMap<>();

  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  public boolean isNull(String name) {
    return values.get(name) == null;
  }

  public String getString(String name) {
    return (String) values.get(name);
  }

  public int getInt(String name) {
    return ((Number) values.get(name)).intValue();
  }

  public double getDouble(String name) {
    return ((Number) values.get(name)).doubleValue();
  }

  public ReadableArray getArray(String name) {
    return (ReadableArray) values.get(name);
  }

  /** The values as plain Java maps and lists, nested ones too. */
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new LinkedHashMap<>();
    values.forEach((key, value) -> map.put(key, Arguments.toJava(value)));
    return map;
  }
}
