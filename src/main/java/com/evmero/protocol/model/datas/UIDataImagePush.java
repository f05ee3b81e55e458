package com.evmero.protocol.model.datas;

/**
 * The band's slot for pushed images: the address it receives the file at; the app sets the length
 * of the file it will send.
 */
public class UIDataImagePush {
    private final int dataReceiveAddress;
    private long fileLength;

    public UIDataImagePush(int dataReceiveAddress) {
        this.dataReceiveAddress = dataReceiveAddress;
    }

    public int getDataReceiveAddress() {
        return dataReceiveAddress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }
}
