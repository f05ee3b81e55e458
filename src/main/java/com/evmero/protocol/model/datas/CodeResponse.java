package com.evmero.protocol.model.datas;

/**
 * A result code: for a connect 4512 when the band authorised it and 4513 when it refused, for a
 * read 0 when it succeeded.
 */
public class CodeResponse {
    private final int code;

    public CodeResponse(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
