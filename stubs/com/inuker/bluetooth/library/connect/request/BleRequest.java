// Stands in for the BLE library's BleRequest: one request run on a device's link, completing with a code.
package com.inuker.bluetooth.library.connect.request;

import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.inuker.bluetooth.library.connect.response.BleGeneralResponse;

public abstract class BleRequest {
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected BleConnectWorker mWorker;
    private final BleGeneralResponse mResponse;

    public BleRequest(BleGeneralResponse response) {
        mResponse = response;
    }

    /** Runs the request on the given link. */
    public void process(BleConnectWorker worker) {
        mWorker = worker;
        processRequest();
    }

    public abstract void processRequest();

    public int getCurrentStatus() {
        return mWorker.getCurrentStatus();
    }

    public void onRequestCompleted(int code) {
        mResponse.onResponse(code);
    }
}
