package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.NightTurnWristeData;

/**
 * The band's raise-to-wake setting after a read or a write.
 */
public interface INightTurnWristeDataListener {
    void onNightTurnWristeDataChange(NightTurnWristeData data);
}
