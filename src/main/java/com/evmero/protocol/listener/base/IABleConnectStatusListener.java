package com.evmero.protocol.listener.base;

/**
 * Connection changes of one band: status 16 when connected, 32 when disconnected.
 */
public abstract class IABleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
