package com.evmero.protocol.model.datas;

/**
 * The band's custom dial slot: the address it receives the file at and the crc of the file it
 * holds; the app sets the length of the file it will send.
 */
public class UIDataCustom {
    private final int dataReceiveAddress;
    private final int crc;
    private long fileLength;

    public UIDataCustom(int dataReceiveAddress, int crc) {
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
}
