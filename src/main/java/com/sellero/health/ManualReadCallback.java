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
    public final String tag;
    public final int code;
    public final boolean flag;

    public ManualReadCallback(
        Handler handler,
        AtomicBoolean done,
        HBandModule module,
        Promise promise,
        String tag,
        int code,
        boolean flag
    ) {
        this.handler = handler;
        this.done = done;
        this.module = module;
        this.promise = promise;
        this.tag = tag;
        this.code = code;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return this.module.completeManualRead(
            this.handler,
            this.done,
            this.promise,
            this.tag,
            this.code,
            this.flag,
            (WritableMap) p1,
            (String) p2
        );
    }
}
