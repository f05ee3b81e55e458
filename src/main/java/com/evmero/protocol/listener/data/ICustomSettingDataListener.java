package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.settings.CustomSettingData;

/**
 * The band's custom settings after a read or a write; null when the band sent none.
 */
public interface ICustomSettingDataListener {
    void OnSettingDataChange(CustomSettingData customSettingData);
}
