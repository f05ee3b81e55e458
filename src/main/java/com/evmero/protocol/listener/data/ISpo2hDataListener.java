package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.Spo2hData;

/**
 * Steps of a blood oxygen measurement.
 */
public interface ISpo2hDataListener {
    void onSpo2hDataChange(Spo2hData spo2hData);
}
