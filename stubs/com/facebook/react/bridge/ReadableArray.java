// Stands in for React Native's ReadableArray: a list that keeps its values.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableArray {
  final List<Object> values = new ArrayList<>();

  public int size() {
    return values.size();
  }

  public ReadableMap getMap(int index) {
    return (ReadableMap) values.get(index);
  }

  /** The values as plain Java maps and lists, nested ones too. */
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    values.forEach(value -> list.add(Arguments.toJava(value)));
    return list;
  }
}
