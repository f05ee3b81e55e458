// Stands in for the BLE library's BleRequest: a request run on a connection worker, answering its response once with a code.
package com.inuker.bluetooth.library.connect.request;

import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.inuker.bluetooth.library.connect.response.BleGeneralResponse;

public abstract class BleRequest {
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected BleConnectWorker mWorker;
    private BleGeneralResponse mResponse;

    public BleRequest(BleGeneralResponse response) {
        mResponse = response;
    }

    public void setBleConnectWorker(BleConnectWorker worker) {
        mWorker = worker;
    }

    public int getCurrentStatus() {
        return mWorker.getCurrentStatus();
    }

    public abstract void processRequest();

    protected void onRequestCompleted(int code) {
        BleGeneralResponse response = mResponse;
        mResponse = null;
        if (response != null) {
            response.onResponse(code);
        }
    }
}
