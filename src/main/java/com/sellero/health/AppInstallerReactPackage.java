package com.sellero.health;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * React package that registers the {@link AppInstallerModule} native module with the
 * React Native application context.
 */
public final class AppInstallerReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext context) {
        // Each call creates a new AppInstallerModule with the supplied context.
        return CollectionsKt.listOf(new AppInstallerModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        return CollectionsKt.emptyList();
    }
}
