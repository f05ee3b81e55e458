package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.VPCuffBPTestData;

/**
 * Steps of a cuff blood pressure measurement; complete on the last one.
 */
public interface ICuffBPTestListener {
    void onCuffBPTestData(boolean complete, VPCuffBPTestData data);
}
