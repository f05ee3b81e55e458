package com.evmero.protocol.listener.base;

/**
 * State of the band's notification channel after a connect; 0 means it is open.
 */
public interface INotifyResponse {
    void notifyState(int state);
}
