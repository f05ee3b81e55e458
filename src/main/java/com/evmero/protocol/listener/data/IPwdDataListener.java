package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.PwdData;

/**
 * The band's answer to the password check; the confirm timeout is optional.
 */
public interface IPwdDataListener {
    void onPwdDataChange(PwdData pwdData);

    default void onConnectionConfirmTimeout() {
    }
}
