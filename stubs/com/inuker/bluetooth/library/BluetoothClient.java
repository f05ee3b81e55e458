// Stands in for the BLE library's BluetoothClient: writes go to the handler the band registers, notifications to the registered responses.
package com.inuker.bluetooth.library;

import android.content.Context;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothClient {

    /** What the band does with a write: it answers through the response and may notify back. */
    public interface WriteHandler {
        void onWrite(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response);
    }

    private volatile WriteHandler writeHandler;
    private final Map<String, BleNotifyResponse> notifyResponses = new ConcurrentHashMap<>();

    public BluetoothClient(Context context) {
    }

    public void setWriteHandler(WriteHandler writeHandler) {
        this.writeHandler = writeHandler;
    }

    /** With no band behind the link the write fails. */
    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        WriteHandler handler = writeHandler;
        if (handler != null) {
            handler.onWrite(mac, service, character, value, response);
        } else if (response != null) {
            response.onResponse(Constants.REQUEST_FAILED);
        }
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        notifyResponses.put(key(mac, character), response);
        response.onResponse(Constants.REQUEST_SUCCESS);
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        notifyResponses.remove(key(mac, character));
        response.onResponse(Constants.REQUEST_SUCCESS);
    }

    /** Hands bytes the band sends on a characteristic to the response registered for it. */
    public void deliverNotify(String mac, UUID service, UUID character, byte[] value) {
        BleNotifyResponse response = notifyResponses.get(key(mac, character));
        if (response != null) {
            response.onNotify(service, character, value);
        }
    }

    private static String key(String mac, UUID character) {
        return mac.toUpperCase() + "/" + character;
    }
}
