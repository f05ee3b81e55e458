/*
 * Gives React Native one new PangleRewardModule on the supplied context for each request, and no
 * view managers.
 */
package com.sellero.health;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PangleReactPackage implements ReactPackage {

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return CollectionsKt.listOf(new PangleRewardModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return CollectionsKt.emptyList();
    }
}
