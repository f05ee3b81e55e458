/*
 * Implements the social message support listener with both callbacks ignoring their data, so these
 * reports cause no action.
 */
package com.sellero.health

import com.evmero.protocol.listener.data.ISocialMsgDataListener
import com.evmero.protocol.model.datas.FunctionSocailMsgData

class SocialMsgListener : ISocialMsgDataListener {
    override fun onSocialMsgSupportDataChange(data: FunctionSocailMsgData) = Unit
    override fun onSocialMsgSupportDataChange2(data: FunctionSocailMsgData) = Unit
}
