package com.evmero.protocol.model.datas;

/**
 * The band's A-GPS data slot: a file slot as {@link UIDataCustom} whose file the app also gives
 * the time stamp of.
 */
public class UIDataAGPS extends UIDataCustom {
    private long timeStamp;

    public UIDataAGPS(int dataReceiveAddress, int crc) {
        super(dataReceiveAddress, crc);
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
