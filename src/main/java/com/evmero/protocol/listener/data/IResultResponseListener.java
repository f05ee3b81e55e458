package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.ResultResponse;

/**
 * Whether the band took a request.
 */
public interface IResultResponseListener {
    void onResponse(ResultResponse response);
}
