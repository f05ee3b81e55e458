package com.sellero.health;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import wb.q;

/**
 * React Native package for ChatGalleryModule.
 */
public final class ChatGalleryReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext context) {
        // Creates a new ChatGalleryModule for the given context on each call.
        return q.e(new ChatGalleryModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        return q.k();
    }
}
