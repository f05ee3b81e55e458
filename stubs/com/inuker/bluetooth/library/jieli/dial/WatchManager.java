// Stands in for the BLE library's JieLi watch manager: authenticates a device through RcspAuthManager and tells the registered callbacks whether its watch system came up.
package com.inuker.bluetooth.library.jieli.dial;

import android.bluetooth.BluetoothDevice;

import com.inuker.bluetooth.library.jieli.RcspAuthManager;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchManager {
    private static final WatchManager INSTANCE = new WatchManager();
    private final List<OnWatchCallback> callbacks = new CopyOnWriteArrayList<>();

    public static WatchManager getInstance() {
        return INSTANCE;
    }

    public void registerOnWatchCallback(OnWatchCallback callback) {
        callbacks.add(callback);
    }

    public void init(BluetoothDevice device) {
        RcspAuthManager.getInstance().startDevAuthByWatchManager(device);
    }

    /** Status 1 is connected: the watch system starts (code 0); anything else leaves it down (-1). */
    public void notifyBtDeviceConnection(BluetoothDevice device, int status) {
        for (OnWatchCallback callback : callbacks) {
            callback.onWatchSystemInit(status == 1 ? 0 : -1);
        }
    }
}
