package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.FunctionSocailMsgData;

/**
 * The social message reminders the band offers, in its two reports.
 */
public interface ISocialMsgDataListener {
    void onSocialMsgSupportDataChange(FunctionSocailMsgData socialMsgData);

    void onSocialMsgSupportDataChange2(FunctionSocailMsgData socialMsgData);
}
