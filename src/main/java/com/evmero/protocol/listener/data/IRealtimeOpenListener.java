package com.evmero.protocol.listener.data;

/**
 * The type of realtime data the band opened after a connect.
 */
public interface IRealtimeOpenListener {
    void onRealtimeOpen(int type);
}
