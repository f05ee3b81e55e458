// Stands in for the BLE library's connection worker: the link to one band, its device and GATT, and its status (0x13 service ready while the band stand-in is linked to it, else 0).
package com.inuker.bluetooth.library.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.evmero.protocol.VPOperateManager;

public class BleConnectWorker {
    private final String mac;
    private BluetoothGatt gatt;

    public BleConnectWorker(String mac) {
        this.mac = mac;
    }

    public BluetoothDevice getBluetoothDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    public BluetoothGatt getBluetoothGatt() {
        if (gatt == null) {
            gatt = getBluetoothDevice().connectGatt(VPOperateManager.mContext, false, new BluetoothGattCallback() {
            });
        }
        return gatt;
    }

    public int getCurrentStatus() {
        return VPOperateManager.getInstance().isDeviceConnected(mac) ? 0x13 : 0;
    }
}
