/*
 * Gives no-op bodies to the read, setting-success and setting-failure callbacks, so subclasses
 * override only those they need.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.model.datas.NetworkSever4gConfigInfo

open class AbsNetServer4gConfigListener : INetServer4gConfigListener {
    override fun onReadSuccess(info: NetworkSever4gConfigInfo) {}
    override fun onSettingSuccess() {}
    override fun onSettingFailed() {}
}
