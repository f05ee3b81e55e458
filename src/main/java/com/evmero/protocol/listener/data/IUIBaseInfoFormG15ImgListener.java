package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.UIDataG15Img;

/**
 * One of the band's image slots.
 */
public interface IUIBaseInfoFormG15ImgListener {
    void onBaseUiInfoFormG15Img(UIDataG15Img uiDataG15Img);
}
