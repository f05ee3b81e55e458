// Stands in for the BLE library's BleUnnotifyResponse: the result code of closing a notification.
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse {
    void onResponse(int code);
}
