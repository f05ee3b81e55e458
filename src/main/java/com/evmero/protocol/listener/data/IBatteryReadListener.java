package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.BatteryData;
import com.evmero.protocol.model.datas.StateResponse;

/**
 * The state of a battery read (1 succeeded) and the battery; null when the read failed.
 */
public interface IBatteryReadListener {
    void onBatteryRead(StateResponse response, BatteryData battery);
}
