package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.StateResponse;

/**
 * The state of a setting (1 accepted).
 */
public interface IStateResponseListener {
    void onResponse(StateResponse response);
}
