// Stands in for the BLE library's ICharacterChangeCallback: bytes that changed on a characteristic.
package com.inuker.bluetooth.library.connect.listener;

import java.util.UUID;

public interface ICharacterChangeCallback {
    void onCharacterChanged(String mac, UUID service, UUID character, byte[] value);
}
