package com.evmero.protocol.model.datas;

/**
 * One of the band's image slots (QR code, profile, themes): taken as the A-GPS slot is, with the
 * A-GPS time stamp.
 */
public class UIDataG15Img extends UIDataAGPS {
    public UIDataG15Img(int dataReceiveAddress, int crc) {
        super(dataReceiveAddress, crc);
    }
}
