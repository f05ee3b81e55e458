package com.evmero.protocol.listener.data;

import com.evmero.protocol.listener.base.IListener;

/**
 * Whether the band took a QR code.
 */
public interface IG15QRCodeSendListener extends IListener {
    void onG15QRCodeSendFailed();

    void onG15QRCodeSendSuccess();
}
