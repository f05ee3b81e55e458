package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.UIDataAGPS;

/**
 * The band's A-GPS data slot.
 */
public interface IUIBaseInfoFormAGPSListener {
    void onBaseUiInfoFormAgps(UIDataAGPS uiDataAGPS);
}
