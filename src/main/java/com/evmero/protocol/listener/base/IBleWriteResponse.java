package com.evmero.protocol.listener.base;

/**
 * Result of writing one command to the band; code 0 means the band accepted it.
 */
public interface IBleWriteResponse {
    void onResponse(int code);
}
