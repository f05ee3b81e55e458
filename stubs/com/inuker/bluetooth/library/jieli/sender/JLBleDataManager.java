// Stands in for the BLE library's JieLi data path: RCSP bytes written to the band's JieLi characteristic, its answers handed to RcspAuthManager.
package com.inuker.bluetooth.library.jieli.sender;

import android.bluetooth.BluetoothDevice;

import com.evmero.protocol.VPOperateManager;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.jieli.RcspAuthManager;
import com.inuker.bluetooth.library.utils.BluetoothLog;

import java.util.UUID;

public class JLBleDataManager {
    public static final UUID RCSP_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID RCSP_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID RCSP_NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static final JLBleDataManager INSTANCE = new JLBleDataManager();

    public static JLBleDataManager getInstance() {
        return INSTANCE;
    }

    public void writeDataByBleAsync(byte[] data) {
        BluetoothDevice device = RcspAuthManager.getInstance().getDevice();
        BluetoothClient client = VPOperateManager.getInstance().getBluetoothClient();
        client.notify(device.getAddress(), RCSP_SERVICE, RCSP_NOTIFY, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                RcspAuthManager.getInstance().handleAuthData(device, value);
            }

            @Override
            public void onResponse(int code) {
            }
        });
        client.write(device.getAddress(), RCSP_SERVICE, RCSP_WRITE, data, code -> BluetoothLog.d("RCSP write " + code));
    }
}
