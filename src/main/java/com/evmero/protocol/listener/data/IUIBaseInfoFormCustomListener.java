package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.UIDataCustom;

/**
 * The band's custom dial slot.
 */
public interface IUIBaseInfoFormCustomListener {
    void onBaseUiInfoFormCustom(UIDataCustom uiDataCustom);
}
