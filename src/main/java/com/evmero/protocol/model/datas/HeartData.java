package com.evmero.protocol.model.datas;

/**
 * One realtime heart rate in bpm.
 */
public class HeartData {
    private final int data;

    public HeartData(int data) {
        this.data = data;
    }

    public int getData() {
        return data;
    }
}
