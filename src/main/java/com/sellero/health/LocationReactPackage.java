/*
 * Registers three native modules with React Native: shipping location, family location and app
 * permission settings, each built on the same context. It registers no view managers.
 */
package com.sellero.health;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class LocationReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext context) {
        // A new set of module instances is built for every request, in the order listed.
        return CollectionsKt.listOf(new ReactContextBaseJavaModule[]{
            new ShippingLocationModule(context),
            new FamilyLocationModule(context),
            new AppPermissionSettingsModule(context)
        });
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        return CollectionsKt.emptyList();
    }
}
