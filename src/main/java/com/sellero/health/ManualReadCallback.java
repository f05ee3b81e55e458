/*
 * Holds the values captured when a manual read starts and, when the callback fires, passes them
 * with the callback's result and error to HBandModule.completeManualRead. All fields are public
 * final and set once in the constructor, so every invocation forwards the same handler, done flag,
 * promise, MAC, revision and realtime-heart flag.
 */
package com.sellero.health;

import android.os.Handler;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function2;

/**
 * Adapts a two-argument callback to HBandModule.completeManualRead, passing the captured
 * fields before the callback's own arguments.
 */
public final class ManualReadCallback implements Function2 {
    public final Handler handler;
    public final AtomicBoolean done;
    public final HBandModule module;
    public final Promise promise;
    public final String mac;
    public final int revision;
    public final boolean wasRealtimeHeartActive;

    public ManualReadCallback(
        Handler handler,
        AtomicBoolean done,
        HBandModule module,
        Promise promise,
        String mac,
        int revision,
        boolean wasRealtimeHeartActive
    ) {
        this.handler = handler;
        this.done = done;
        this.module = module;
        this.promise = promise;
        this.mac = mac;
        this.revision = revision;
        this.wasRealtimeHeartActive = wasRealtimeHeartActive;
    }

    @Override
    public final Object invoke(Object result, Object error) {
        return this.module.completeManualRead(
            this.handler,
            this.done,
            this.promise,
            this.mac,
            this.revision,
            this.wasRealtimeHeartActive,
            (WritableMap) result,
            (String) error
        );
    }
}
