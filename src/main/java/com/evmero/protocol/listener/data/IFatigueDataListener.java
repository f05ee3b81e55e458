package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.FatigueData;

/**
 * Steps of a fatigue measurement.
 */
public interface IFatigueDataListener {
    void onFatigueDataListener(FatigueData fatigueData);
}
