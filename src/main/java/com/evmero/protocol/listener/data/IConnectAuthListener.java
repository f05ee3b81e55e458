package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.CodeResponse;

/**
 * The band's authorisation of a connect (4512 authorised, 4513 refused).
 */
public interface IConnectAuthListener {
    void onAuthState(CodeResponse state);
}
