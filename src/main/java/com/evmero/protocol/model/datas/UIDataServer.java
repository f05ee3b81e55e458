package com.evmero.protocol.model.datas;

/**
 * The band's slot for a dial from the server: the address it receives the file at and the id (crc) of
 * the dial it holds; the app sets the length of the file it will send.
 */
public class UIDataServer {
    private final int dataReceiveAddress;
    private final int imgCrcId;
    private long dataFileLength;

    public UIDataServer(int dataReceiveAddress, int imgCrcId) {
        this.dataReceiveAddress = dataReceiveAddress;
        this.imgCrcId = imgCrcId;
    }

    public int getDataReceiveAddress() {
        return dataReceiveAddress;
    }

    public int getImgCrcId() {
        return imgCrcId;
    }

    public long getDataFileLength() {
        return dataFileLength;
    }

    public void setDataFileLength(long dataFileLength) {
        this.dataFileLength = dataFileLength;
    }
}
