// Stands in for the BLE library's BleConnectWorker: one device's link, its GATT and connection status.
package com.inuker.bluetooth.library.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class BleConnectWorker {
    private final BluetoothDevice device;
    private final BluetoothGatt gatt;
    private final int currentStatus;

    public BleConnectWorker(BluetoothDevice device, BluetoothGatt gatt, int currentStatus) {
        this.device = device;
        this.gatt = gatt;
        this.currentStatus = currentStatus;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }
}
