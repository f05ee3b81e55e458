package com.evmero.protocol.model.datas;

/**
 * What every record stored on the band by a manual measurement carries: its time in epoch
 * seconds and the record format's version.
 */
public class BaseManualData {
    private int timeStamp;
    private int version;

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
