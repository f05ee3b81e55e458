package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.BpData;

/**
 * Steps of an optical blood pressure measurement.
 */
public interface IBPDetectDataListener {
    void onDataChange(BpData data);
}
