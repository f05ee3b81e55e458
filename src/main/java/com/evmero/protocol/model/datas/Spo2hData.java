package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.EDeviceStatus;
import com.evmero.protocol.model.enums.ESPO2HStatus;

/**
 * One step of a blood oxygen measurement: the value in percent, what the band is doing, the state
 * of its oxygen function and the progress up to 100.
 */
public class Spo2hData {
    private final int value;
    private final EDeviceStatus deviceState;
    private final ESPO2HStatus spState;
    private final int checkingProgress;

    public Spo2hData(int value, EDeviceStatus deviceState, ESPO2HStatus spState, int checkingProgress) {
        this.value = value;
        this.deviceState = deviceState;
        this.spState = spState;
        this.checkingProgress = checkingProgress;
    }

    public int getValue() {
        return value;
    }

    public EDeviceStatus getDeviceState() {
        return deviceState;
    }

    public ESPO2HStatus getSpState() {
        return spState;
    }

    public int getCheckingProgress() {
        return checkingProgress;
    }
}
