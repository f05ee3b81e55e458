// Stands in for React Native's ReactPackage: a set of native modules.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import java.util.List;

public interface ReactPackage {
  List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext);

  List<?> createViewManagers(ReactApplicationContext reactContext);
}
