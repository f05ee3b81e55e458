package com.evmero.protocol.model.datas;

/**
 * Whether the band took a request.
 */
public class ResultResponse {
    private final boolean success;

    public ResultResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
