/*
 * Gives React Native one new HBandModule, built on the supplied context, each time native modules
 * are requested, and no view managers.
 */
package com.sellero.health;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * H-Band 手环插件包
 *
 * 单一插件：{@link HBandModule}
 */
public final class HBandReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return CollectionsKt.listOf(new HBandModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return CollectionsKt.emptyList();
    }
}
