package com.evmero.protocol.util.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's background threads and its way back to the main thread.
 */
public class HBThreadPools {
    private static final HBThreadPools INSTANCE = new HBThreadPools();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HBThreadPools getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void postOnUIThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void executeWitSmartCall(ThreadPoolsUtil.SmartCall call) {
        execute(() -> {
            Object result = call.doBackground();
            postOnUIThread(() -> call.onDo(result));
        });
    }
}
