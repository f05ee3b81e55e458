package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.SleepData;

/**
 * The sleep history: each night, read progress, then the end of the read.
 */
public interface ISleepDataListener {
    void onSleepDataChange(String day, SleepData sleepData);

    void onReadSleepComplete();

    void onSleepProgress(float progress);

    void onSleepProgressDetail(String day, int packageNumber);
}
