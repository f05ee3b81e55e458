// Stands in for the BLE library's BleNotifyResponse: the result of opening a notification and the bytes it brings.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
