// Stands in for the BLE library's SearchResult: one advertising device with its signal and advertisement.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;

public class SearchResult {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;

    public SearchResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getAddress() {
        return device != null ? device.getAddress() : null;
    }

    /** The local name the advertisement carries (AD type 0x09, else 0x08), or the device's own name. */
    public String getName() {
        String shortName = null;
        for (int i = 0; scanRecord != null && i + 1 < scanRecord.length; ) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            String text = new String(scanRecord, i + 2, length - 1, StandardCharsets.UTF_8);
            if (type == 0x09) {
                return text;
            }
            if (type == 0x08) {
                shortName = text;
            }
            i += length + 1;
        }
        return shortName != null ? shortName : device != null ? device.getName() : null;
    }
}
