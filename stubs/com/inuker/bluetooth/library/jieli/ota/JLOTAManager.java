// Stands in for the BLE library's JieLi OTA manager: its SDK initialises for a device that has passed RCSP auth, and no mandatory update is pending.
package com.inuker.bluetooth.library.jieli.ota;

import android.bluetooth.BluetoothDevice;

import com.inuker.bluetooth.library.jieli.RcspAuthManager;

public class JLOTAManager {
    private static final JLOTAManager INSTANCE = new JLOTAManager();
    private boolean initSuccess;
    private OnOTASDKInitListener initListener;

    public interface OnOTASDKInitListener {
        void onInitSuccess();

        void onInitFailed();

        void queryMandatoryUpdateFinish();
    }

    public static JLOTAManager getInstance() {
        return INSTANCE;
    }

    public boolean isJLOTAInitSuccess() {
        return initSuccess;
    }

    public void initSDK(OnOTASDKInitListener listener) {
        initListener = listener;
        initSuccess = RcspAuthManager.getInstance().isAuthPass();
        if (!initSuccess) {
            listener.onInitFailed();
            return;
        }
        listener.onInitSuccess();
        if (initListener != null) {
            initListener.queryMandatoryUpdateFinish();
        }
    }

    public void removeInitListener() {
        initListener = null;
    }

    /** The OTA library is ready for a device once the link to it is up and authenticated. */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        initSuccess = status == 1;
    }
}
