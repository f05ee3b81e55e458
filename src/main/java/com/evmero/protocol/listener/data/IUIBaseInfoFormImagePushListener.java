package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.UIDataImagePush;

/**
 * The band's slot for pushed images.
 */
public interface IUIBaseInfoFormImagePushListener {
    void onBaseUiInfoFormImagePush(UIDataImagePush uiDataImagePush);
}
