package com.evmero.protocol.model.datas;

/**
 * The band's answer to a request to enter a file update mode; status 1 means it entered.
 */
public class UiData {
    private final int status;

    public UiData(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
