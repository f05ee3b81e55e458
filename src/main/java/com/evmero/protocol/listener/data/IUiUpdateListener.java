package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.enums.EUiUpdateError;

/**
 * The course of a file transfer to the band: start, the band clearing its cache, the blocks sent,
 * then success or the reason it failed.
 */
public interface IUiUpdateListener {
    void onUiUpdateStart();

    void onStartClearCache(int total);

    void onClearCacheProgress(int progress, int total, int percent);

    void onFinishClearCache();

    void onUiUpdateProgress(int count, int total, int percent);

    void onUiUpdateSuccess();

    void onUiUpdateFail(EUiUpdateError error);
}
