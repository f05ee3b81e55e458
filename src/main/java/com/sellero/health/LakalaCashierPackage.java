/*
 * Registers one native module, LakalaCashierModule, built from the given React context, with React
 * Native. The package adds no view managers, so createViewManagers always returns an empty list.
 */
package com.sellero.health;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public final class LakalaCashierPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    Intrinsics.checkNotNullParameter(reactContext, "reactContext");
    return CollectionsKt.listOf(new LakalaCashierModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    Intrinsics.checkNotNullParameter(reactContext, "reactContext");
    return CollectionsKt.emptyList();
  }
}
