/*
 * Wraps a single RcspAuth instance that runs the authentication exchange with a BLE device. A
 * start method resets the pass flag, stops any exchange for the device and starts a new one.
 * RcspAuth sends outgoing bytes through sendAuthDataToDevice, which queues them on
 * JLBleDataManager, and device replies are fed back in through handleAuthData. The result arrives
 * at onAuthSuccess or onAuthFailed, which record the pass flag, may notify the OTA or Watch
 * manager, and then call the single stored listener.
 */
package com.inuker.bluetooth.library.jieli;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.inuker.bluetooth.library.jieli.dial.WatchManager;
import com.inuker.bluetooth.library.jieli.ota.JLOTAManager;
import com.inuker.bluetooth.library.jieli.sender.JLBleDataManager;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.jieli.jl_rcsp.impl.RcspAuth;
import com.jieli.jl_rcsp.util.CHexConver;

public class RcspAuthManager  implements RcspAuth.OnRcspAuthListener, RcspAuth.IRcspAuthOp{

    public final static String TAG = RcspAuthManager.class.getSimpleName() + "-\u6770\u7406-" ;
    private RcspAuth mRcspAuth;
    public BluetoothGatt gatt;
    public BluetoothDevice device;
    /**
     * Reset to false when any authentication starts: startAuth does this through initRcsp and the
     * other start methods do it directly. Only onAuthSuccess sets it to true, apart from
     * setAuthPass.
     */
    private boolean isAuthPass = false;

    /**
     * Chooses which library onAuthSuccess notifies; startAuth leaves it unchanged, which has no
     * effect because that path skips both notifications.
     */
    private boolean isOTAOpt;
    /**
     * startAuth sets this to true and the other two start methods set it to false.
     */
    private boolean isJustDeviceAuth = false;//仅仅是设备认证不做其他操作

    public static RcspAuthManager getInstance() {
        return RcspAuthManagerHolder.INSTANCE;
    }

    private RcspAuthManager() {
        initRcsp();
    }

    private static class RcspAuthManagerHolder {
        private static RcspAuthManager INSTANCE = new RcspAuthManager();
    }

    /**
     * Replaces the RcspAuth with a new one bound to this object as both listener and sender, so
     * startAuth always begins on a new instance.
     */
    private void initRcsp() {
        isAuthPass= false;
        if (mRcspAuth!=null){
            mRcspAuth=null;
        }
        mRcspAuth= new RcspAuth(this,this);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Within this class, this is the only route by which device replies reach the exchange.
     */
    public void handleAuthData(BluetoothDevice device, byte[] value) {
        if (null != mRcspAuth) {
            mRcspAuth.handleAuthData(device, value);
        }
    }

    /**
     * Takes the device from the GATT, so a null argument throws NullPointerException.
     */
    public void init(BluetoothGatt bluetoothGatt) {
        gatt = bluetoothGatt;
        device = bluetoothGatt.getDevice();
    }

    public boolean isAuthPass() {
        return isAuthPass;
    }

    @Override
    public void onAuthFailed(BluetoothDevice device, int code, String message) {
        BluetoothLog.d(TAG+"-onAuthSuccess- \u8bbe\u5907\u8ba4\u8bc1\u5931\u8d25 \u3010 name = " + device.getName() + " , address = " + device.getAddress() + " \u3011"
                + " code = " + code + " , msg = " + message);
        isAuthPass= false;
        Log.e(TAG, "STEP.2==============================\u8bbe\u5907\u8ba4\u8bc1\u5931\u8d25==============================");
        if (listener!=null){
            listener.onRcspAuthFailed();
        }
    }

    @Override
    public void onAuthSuccess(BluetoothDevice device) {
        BluetoothLog.d(TAG+"-onAuthSuccess- \u8bbe\u5907\u8ba4\u8bc1\u901a\u8fc7 \u3010 name = " + device.getName() + " , address = " + device.getAddress()  + " \u3011");
        Log.e(TAG, "STEP.1-【E N D】 -onAuthSuccess-==============================设备认证通过==============================");
        isAuthPass= true;
        // Example: after startDevAuthByOTAManager (isJustDeviceAuth false, isOTAOpt true),
        // JLOTAManager receives state 1. After startAuth, neither manager is called.
        if(!isJustDeviceAuth) {
            if (isOTAOpt) {
                BluetoothLog.d(TAG+"-onAuthSuccess- \u8bbe\u5907\u8ba4\u8bc1\u901a\u8fc7 \u66f4\u65b0OTA\u5e93\u8fde\u63a5\u72b6\u6001");
                Log.e(TAG, "==============================更新OTA库连接状态==============================");
                JLOTAManager.getInstance().onBtDeviceConnection(device, 1);
            } else {
                BluetoothLog.d(TAG+"-onAuthSuccess- \u8bbe\u5907\u8ba4\u8bc1\u901a\u8fc7 \u66f4\u65b0Watch\u5e93\u8fde\u63a5\u72b6\u6001");
                Log.e(TAG, "==============================更新Watch库连接状态==============================");
                Log.e(TAG, "STEP.2-【START】==============================更新Watch库连接状态==============================");
                WatchManager.getInstance().notifyBtDeviceConnection(device, 1);
            }
        }
        // The listener runs after isAuthPass is set, so its own isAuthPass() checks already see
        // true.
        if (listener!=null){
            listener.onRcspAuthSuccess();
        }
    }

    public void setAuthPass(boolean isAuthPass) { this.isAuthPass= isAuthPass;}

    @Override
    public void onInitResult(boolean isUseAuth) {
        BluetoothLog.d(TAG+"-onInitResult-  \u8bbe\u5907\u8ba4\u8bc1 \u521d\u59cb\u5316\u7ed3\u679c = " + isUseAuth);
    }

    @Override
    public boolean sendAuthDataToDevice(BluetoothDevice device, byte[] data) {
        Log.e(TAG, "STEP.1.....==========>>>-sendAuthDataToDevice- 发送设备认证数据 : " + CHexConver.byte2HexStr(data));
        JLBleDataManager.getInstance().writeDataByBleAsync(data);
        return true;
    }

    public void setDevice(BluetoothDevice device) {
        this.device= device;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void startAuth(BluetoothDevice device, RcspAuthListener listener){
        initRcsp();
        this.device = device;
        isJustDeviceAuth= true;
        this.listener= listener;
        // Stopping first keeps an exchange already running for this device from overlapping the
        // new one.
        mRcspAuth.stopAuth(device, false);
        Log.e(TAG, "STEP.1.....==========>>>-RcspAuth.startAuth(device)- 调用设备认证 ");
        mRcspAuth.startAuth(device);
    }
    /**
     * Unlike startAuth, this and startDevAuthByWatchManager reuse the existing RcspAuth and leave
     * the listener as it was. The last listener that was set therefore also receives this result.
     */
    public void startDevAuthByOTAManager(BluetoothDevice device){
        BluetoothLog.d(TAG+"-startDevAuthByOTAManager- \u5f00\u59cb\u8bbe\u5907\u8ba4\u8bc1 \u3010\u901a\u8fc7\u6770\u7406OTA\u5e93\u8c03\u7528\u3011");
        Log.e(TAG, "STEP.1.....==========>>>-RcspAuth.startAuth(device)- 开始设备认证 【通过杰理OTA库调用】 ");
        isAuthPass= false;
        this.device= device;
        this.isOTAOpt= true;
        isJustDeviceAuth= false;
        mRcspAuth.stopAuth(device, false);
        mRcspAuth.startAuth(device);
    }public void startDevAuthByWatchManager(BluetoothDevice device){
        BluetoothLog.d(TAG+"-startDevAuthByWatchManager- \u5f00\u59cb\u8bbe\u5907\u8ba4\u8bc1 \u3010\u901a\u8fc7\u6770\u7406\u5065\u5eb7\u5e93\u8c03\u7528\u3011");
        isAuthPass= false;
        this.device= device;
        this.isOTAOpt= false;
        isJustDeviceAuth= false;
        mRcspAuth.stopAuth(device, false);
        mRcspAuth.startAuth(device);
    }
    /**
     * A single slot, overwritten by startAuth and setRcspAuthListener.
     */
    private RcspAuthListener listener;
    public interface RcspAuthListener{
        void onRcspAuthSuccess();
        void onRcspAuthFailed();
    }
    public void setRcspAuthListener(RcspAuthListener listener){
        this.listener= listener;
    }
}
