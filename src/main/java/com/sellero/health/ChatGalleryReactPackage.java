/*
 * Gives React Native one new ChatGalleryModule, bound to the supplied application context, each
 * time it asks for native modules, and no view managers.
 */
package com.sellero.health;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * React Native package for ChatGalleryModule.
 */
public final class ChatGalleryReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext context) {
        return CollectionsKt.listOf(new ChatGalleryModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        return CollectionsKt.emptyList();
    }
}
