package com.evmero.protocol.model.datas;

/**
 * The band's A-GPS data slot: the address it receives the file at and the crc of the file it holds;
 * the app sets the length and the time stamp of the file it will send.
 */
public class UIDataAGPS {
    private final int dataReceiveAddress;
    private final int crc;
    private long fileLength;
    private long timeStamp;

    public UIDataAGPS(int dataReceiveAddress, int crc) {
        this.dataReceiveAddress = dataReceiveAddress;
        this.crc = crc;
    }

    public int getDataReceiveAddress() {
        return dataReceiveAddress;
    }

    public int getCrc() {
        return crc;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
