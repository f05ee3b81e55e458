package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.NetworkSever4gConfigInfo;

/**
 * The band's 4G server configuration as read, and the result of writing it.
 */
public interface INetServer4gConfigListener {
    void onReadSuccess(NetworkSever4gConfigInfo info);

    void onSettingSuccess();

    void onSettingFailed();
}
