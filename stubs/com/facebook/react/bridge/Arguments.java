// Stands in for React Native's Arguments: makes the maps and arrays that cross to JS.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }

  /** A map of the given Java values; nested maps and lists become maps and arrays. */
  public static WritableMap makeNativeMap(Map<String, ?> map) {
    WritableMap result = new WritableMap();
    map.forEach((key, value) -> result.values.put(key, fromJava(value)));
    return result;
  }

  /** An array of the given Java values; nested maps and lists become maps and arrays. */
  public static WritableArray fromList(List<?> list) {
    WritableArray result = new WritableArray();
    list.forEach(value -> result.values.add(fromJava(value)));
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Object fromJava(Object value) {
    if (value instanceof Map) return makeNativeMap((Map<String, ?>) value);
    return value instanceof List ? fromList((List<?>) value) : value;
  }

  static Object toJava(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    return value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
  }
}
