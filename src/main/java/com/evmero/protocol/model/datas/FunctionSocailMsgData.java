package com.evmero.protocol.model.datas;

/**
 * Which social message reminders the band offers; the app takes no values from it.
 */
public class FunctionSocailMsgData {
}
