package com.evmero.protocol.util.thread;

public class ThreadPoolsUtil {

    /** Work done in the background whose result is then handed on on the main thread. */
    public interface SmartCall {
        Object doBackground();

        void onDo(Object result);
    }
}
