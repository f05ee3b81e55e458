// Stands in for the BLE library's BleGeneralResponse: the result code of a queued request.
package com.inuker.bluetooth.library.connect.response;

public interface BleGeneralResponse {
    void onResponse(int code);
}
