package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.UiData;

/**
 * The band's answer to a request to enter a file update mode.
 */
public interface IUIOprateListener {
    void onUIOprateCallckback(UiData uiData);
}
