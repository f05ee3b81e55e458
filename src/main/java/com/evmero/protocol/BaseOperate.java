package com.evmero.protocol;

import com.evmero.protocol.listener.base.IListener;
import com.evmero.protocol.listener.data.IEmotionDetectListener;
import com.evmero.protocol.listener.data.IFatigueDataListener;
import com.evmero.protocol.model.G15QRCode;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.List;
import java.util.UUID;

/**
 * Base of the operates: each builds the commands of one band function, sends them with send() and
 * reads the band's notifications in handler(), parseNotifyData() or handleResponse(). The entry
 * points here do nothing; each operate overrides those of its function.
 */
public class BaseOperate {
    /** The band's command service and the characteristic commands are written to. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000f0e0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000f0e1-0000-1000-8000-00805f9b34fb");

    public void send(byte[] data, BluetoothClient client, String mac, BleWriteResponse response) {
        client.write(mac, SERVICE_UUID, WRITE_UUID, data, response);
    }

    public void handler(byte[] data) {
    }

    public void parseNotifyData(byte[] data, IListener listener) {
    }

    public void handleResponse(byte[] data, IListener listener) {
    }

    public void requestManualData(BluetoothClient client, String mac, BleWriteResponse response, long time,
                                  List data, List config) {
    }

    public void startFatigueDetect(BluetoothClient client, String mac, BleWriteResponse response,
                                   IFatigueDataListener listener) {
    }

    public void stopFatigueDetect(BluetoothClient client, String mac, BleWriteResponse response) {
    }

    public void startEmotionDetect(BluetoothClient client, String mac, BleWriteResponse response,
                                   IEmotionDetectListener listener) {
    }

    public void stopEmotionDetect(BluetoothClient client, String mac, BleWriteResponse response) {
    }

    public void startQrCodeSend(BluetoothClient client, String mac, BleWriteResponse response, G15QRCode qrCode) {
    }
}
