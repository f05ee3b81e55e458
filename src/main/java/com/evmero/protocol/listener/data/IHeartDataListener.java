package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.HeartData;

/**
 * Realtime heart rates while heart detection runs.
 */
public interface IHeartDataListener {
    void onDataChange(HeartData heart);
}
