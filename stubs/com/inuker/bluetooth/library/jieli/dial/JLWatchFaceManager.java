// Stands in for the JieLi watch-face manager: sends a file to the band over the JieLi channel (the band stand-in).
package com.inuker.bluetooth.library.jieli.dial;

import com.evmero.protocol.VPOperateManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class JLWatchFaceManager {
    private static final JLWatchFaceManager INSTANCE = new JLWatchFaceManager();
    private JLTransferPicDialListener listener;

    public static JLWatchFaceManager getInstance() {
        return INSTANCE;
    }

    public void setJLTransferPicDialListener(JLTransferPicDialListener listener) {
        this.listener = listener;
    }

    /** Called once a JieLi band is authorised; the stand-in keeps no list of the band's dials. */
    public void initWatchServiceDials() {
    }

    /** Reads the file and hands it to the band, which answers through the listener set last. */
    public void startTransferAIPreview(String path, String name) {
        JLTransferPicDialListener current = listener;
        try {
            VPOperateManager.getInstance().transferJLFile(name, Files.readAllBytes(Paths.get(path)), current);
        } catch (IOException e) {
            if (current != null) {
                current.onTransferError(-1, e.toString());
            }
        }
    }

    public interface JLTransferPicDialListener {
        void onJLTransferPicDialStart();

        void onTransferComplete();

        void onTransferPicDialProgress(int progress);

        void onTransferError(int errorCode, String message);

        void onLowPower();

        void onAIPreviewTransferComplete();

        void onBigBGPFileTransferComplete();

        void onScaleBGPFileTransferComplete();
    }
}
