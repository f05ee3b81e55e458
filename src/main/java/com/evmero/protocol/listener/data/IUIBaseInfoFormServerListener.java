package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.UIDataServer;

/**
 * The band's slot for a dial from the server.
 */
public interface IUIBaseInfoFormServerListener {
    void onBaseUiInfoFormServer(UIDataServer uiDataServer);
}
