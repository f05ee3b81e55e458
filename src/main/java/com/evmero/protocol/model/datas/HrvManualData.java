package com.evmero.protocol.model.datas;

/**
 * Stored HRV values of one manual measurement.
 */
public class HrvManualData extends BaseManualData {
    private int[] hrv;

    public int[] getHrv() {
        return hrv;
    }

    public void setHrv(int[] hrv) {
        this.hrv = hrv;
    }
}
