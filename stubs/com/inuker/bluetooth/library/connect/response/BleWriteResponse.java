// Stands in for the BLE library's BleWriteResponse: the result code of one write.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
