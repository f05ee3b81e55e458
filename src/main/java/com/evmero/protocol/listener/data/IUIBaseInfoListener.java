package com.evmero.protocol.listener.data;

/**
 * The band's file slot as read: a UIDataCustom, UIDataAGPS, UIDataServer, UIDataG15Img or
 * UIDataImagePush by the slot asked for.
 */
public interface IUIBaseInfoListener {
    void onBaseUiInfo(Object uiData);
}
