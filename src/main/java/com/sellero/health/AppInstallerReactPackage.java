package com.sellero.health;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import wb.q;

/**
 * React package that registers the {@link AppInstallerModule} native module with the
 * React Native application context.
 */
public final class AppInstallerReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext context) {
        // Each call creates a new AppInstallerModule with the supplied context.
        return q.e(new AppInstallerModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        return q.k();
    }
}
