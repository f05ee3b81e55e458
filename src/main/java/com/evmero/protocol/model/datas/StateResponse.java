package com.evmero.protocol.model.datas;

/**
 * A read or setting state; 1 means it succeeded.
 */
public class StateResponse {
    private final int state;

    public StateResponse(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
