package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.BatteryData;

/**
 * The band's battery as read.
 */
public interface IBatteryDataListener {
    void onDataChange(BatteryData data);
}
