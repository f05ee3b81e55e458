package com.evmero.protocol.listener.data;

/**
 * The MTU the band agreed to.
 */
public interface IMtuChangeListener {
    void onChangeMtuLength(int mtu);
}
