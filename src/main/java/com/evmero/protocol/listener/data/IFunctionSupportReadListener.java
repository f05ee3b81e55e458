package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.CodeResponse;
import com.evmero.protocol.model.datas.FunctionDeviceSupportData;

/**
 * The state of a function read (0 succeeded) and the functions; null when the read failed.
 */
public interface IFunctionSupportReadListener {
    void onFunctionSupportRead(CodeResponse state, FunctionDeviceSupportData supported);
}
