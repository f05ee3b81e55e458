/*
 * Sends a cropped watch-face image to the device as an AI preview through the JLWatchFaceManager
 * singleton and reports the outcome to one listener. startTransfer stores the image and listener
 * in fields, registers a transfer callback on the manager, then starts the transfer with the
 * image's path and file name.
 */
package com.evmero.protocol.util.ai;

import com.inuker.bluetooth.library.jieli.dial.JLWatchFaceManager;

public class AiDialJLPreviewSenderImpl implements IAiDialJLPreviewSender {

    private AiCropWatchFaceBitmap cropBitmap;
    private JLTransferListener listener;

    @Override
    public void startTransfer(AiCropWatchFaceBitmap cropBitmap,
                              JLTransferListener listener) {
        this.cropBitmap = cropBitmap;
        this.listener = listener;

        transferPreview();
    }

    private void transferPreview() {
        // The callback is set before the transfer starts, so events raised once the transfer
        // begins already have a receiver.
        JLWatchFaceManager.getInstance().setJLTransferPicDialListener(new JLWatchFaceManager.JLTransferPicDialListener() {
            @Override
            public void onJLTransferPicDialStart() {
            }

            @Override
            public void onTransferComplete() {
                if (listener != null) {
                    listener.onTransferComplete();
                }
            }

            @Override
            public void onTransferPicDialProgress(int progress) {
            }

            // An error and a low-power event both reach the listener as the same failure, and the
            // error code and message are not passed on.
            @Override
            public void onTransferError(int errorCode, String message) {
                if (listener != null) {
                    listener.onTransferFailed();
                }
            }

            @Override
            public void onLowPower() {
                if (listener != null) {
                    listener.onTransferFailed();
                }
            }

            @Override
            public void onAIPreviewTransferComplete() {
            }

            @Override
            public void onBigBGPFileTransferComplete() {
            }

            @Override
            public void onScaleBGPFileTransferComplete() {
            }
        });

        // cropBitmap and its filePath must be non-null here, since getFileName builds a File from
        // the path.
        JLWatchFaceManager.getInstance().startTransferAIPreview(cropBitmap.filePath, cropBitmap.getFileName());
    }
}
