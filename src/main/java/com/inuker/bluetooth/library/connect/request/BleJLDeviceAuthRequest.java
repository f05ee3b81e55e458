/*
 * Runs device authentication as one BLE request driven by the worker's current status.
 * processRequest fails at once with -1 for status 0. For status 19 it completes with 0 when
 * RcspAuthManager already reports a pass; otherwise it starts an authentication exchange over the
 * worker's GATT connection. After a successful exchange the request may first wait for
 * JLOTAManager's SDK initialisation, and it completes with 0 even if that initialisation fails.
 */
package com.inuker.bluetooth.library.connect.request;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.inuker.bluetooth.library.connect.response.BleGeneralResponse;
import com.inuker.bluetooth.library.jieli.RcspAuthManager;
import com.inuker.bluetooth.library.jieli.dial.JLWatchFaceManager;
import com.inuker.bluetooth.library.jieli.dial.WatchManager;
import com.inuker.bluetooth.library.jieli.ota.JLOTAManager;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchCallback;

public class BleJLDeviceAuthRequest extends BleRequest {

    private static final String TAG = BleJLDeviceAuthRequest.class.getSimpleName() + "-\u6770\u7406-" ;
	
    private boolean isJLFileSystemInit = false;
    
	public BleJLDeviceAuthRequest(BleGeneralResponse response) {
		super(response);
    }

    private void startDeviceAuth() {
        RcspAuthManager.getInstance().init(getGatt());
        //设备认证结果回调
        RcspAuthManager.getInstance().setRcspAuthListener(new RcspAuthManager.RcspAuthListener() {
            @Override
            public void onRcspAuthSuccess() {
                Log.e(TAG, "\u6770\u7406\u8bbe\u5907\u8ba4\u8bc1-->\u6210\u529f");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestCompleted(0);
                    }
                });
            }

            @Override
            public void onRcspAuthFailed() {
                Log.e(TAG, "\u6770\u7406\u8bbe\u5907\u8ba4\u8bc1-->\u5931\u8d25");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestCompleted(-1);
                    }
                });
            }
        });

        Log.e(TAG, "STEP.1-\u3010START\u3011==============================\u5f00\u59cb\u8bbe\u5907\u8ba4\u8bc1============================== registerOnWatchCallback");
        WatchManager.getInstance().registerOnWatchCallback(new OnWatchCallback() {
            @Override
            public void onMandatoryUpgrade(BluetoothDevice device) {
                super.onMandatoryUpgrade(device);
                Log.e("Test1", "onMandatoryUpgrade");
            }

            @Override
            public void onResourceUpdateUnfinished(BluetoothDevice device) {
                super.onResourceUpdateUnfinished(device);
                Log.e("Test1", "onResourceUpdateUnfinished");
            }

            @Override
            public void onWatchSystemInit(int msg) {
                super.onWatchSystemInit(msg);
                Log.e(TAG, "STEP.3-\u3010START\u3011==============================\u7cfb\u7edf\u521d\u59cb\u5316\u56de\u8c03==============================");
                Log.e(TAG, "\u6770\u7406\u6587\u4ef6\u7cfb\u7edf\u521d\u59cb\u5316==============================" + "code = " + msg);
                isJLFileSystemInit = (msg == 0);
                if(isJLFileSystemInit){
                    Log.e(TAG, "\u6770\u7406\u6587\u4ef6\u7cfb\u7edf\u521d\u59cb\u5316\u6210\u529f");
                    Log.e(TAG, "STEP.3-\u3010E N D\u3011==============================\u7cfb\u7edf\u521d\u59cb\u5316\u6210\u529f==============================");
                    Log.e(TAG, "\u6770\u7406\u6587\u4ef6\u7cfb\u7edf\u521d\u59cb\u5316\u6210\u529f------->\u5f00\u59cb\u83b7\u53d6\u6587\u4ef6\u5217\u8868");
                    JLWatchFaceManager.getInstance().initWatchServiceDials();
                }else{
                    Log.e(TAG, "\u6770\u7406\u6587\u4ef6\u7cfb\u7edf\u521d\u59cb\u5316\u5931\u8d25");
                    Log.e(TAG, "STEP.3-\u3010E N D\u3011==============================\u7cfb\u7edf\u521d\u59cb\u5316\u5931\u8d25==============================");
                }
            }
        });
        Log.e(TAG, "==============================\u5f00\u59cb\u8bbe\u5907\u8ba4\u8bc1==============================");
        WatchManager.getInstance().init(getDevice());
    }

    private void startOnlyDeviceAuth() {
        RcspAuthManager.getInstance().init(getGatt());
        // startAuth gives the manager a fresh RcspAuth and this listener and marks the run as
        // authentication only. On success, the manager therefore calls back only here and does not
        // notify the watch or OTA managers.
        RcspAuthManager.getInstance().startAuth(getDevice(), new RcspAuthManager.RcspAuthListener() {
            @Override
            public void onRcspAuthSuccess() {
                Log.e(TAG, "\u6770\u7406\u8bbe\u5907\u8ba4\u8bc1-->\u6210\u529f");
                // The manager sets its pass flag before calling this listener, so isAuthPass() is
                // already true here. The branch really turns on whether the OTA library is
                // initialised: if it is, the request completes at once; if not, the SDK is
                // initialised first.
                if (RcspAuthManager.getInstance().isAuthPass() &&
                        JLOTAManager.getInstance().isJLOTAInitSuccess()) {//设备已经验证
                    Log.d(TAG, "-checkInit2StartOTA- \u8bbe\u5907\u8ba4\u8bc1\u5df2\u901a\u8fc7\u4e14\u6770\u7406OTA\u5e93\u5df2\u521d\u59cb\u5316");
                    onRequestCompleted(0);
                } else {
                    JLOTAManager.getInstance().initSDK(new JLOTAManager.OnOTASDKInitListener() {
                        // A successful init does not finish the request by itself; completion
                        // waits for queryMandatoryUpdateFinish.
                        @Override
                        public void onInitSuccess() {

                        }

                        @Override
                        public void onInitFailed() {
                            // An init failure still completes with 0 because authentication itself
                            // has passed; the init listener is removed before completing.
                            JLOTAManager.getInstance().removeInitListener();
                            onRequestCompleted(0);
                        }

                        @Override
                        public void queryMandatoryUpdateFinish() {
                            onRequestCompleted(0);
                        }
                    });
                }
            }

            @Override
            public void onRcspAuthFailed() {
                Log.e(TAG, "\u6770\u7406\u8bbe\u5907\u8ba4\u8bc1-->\u5931\u8d25");
                // The only path in this method that completes with -1.
                onRequestCompleted(-1);
            }
        });

    }

    /**
     * Read from the worker on each call, so the device and GATT follow the worker's current
     * connection.
     */
    public BluetoothDevice getDevice() {
		return getRealBleWorker().getBluetoothDevice();
	}

	public BluetoothGatt getGatt() {
		return getRealBleWorker().getBluetoothGatt();
	}

	public BleConnectWorker getRealBleWorker() {
		// Throws ClassCastException if mWorker is any other worker type, and getDevice and getGatt
		// both go through this cast.
		return (BleConnectWorker) mWorker;
	}

    @Override
    public void processRequest() {
        Log.e(TAG, "\u6770\u7406\u8bbe\u5907\u8ba4\u8bc1 -- processRequest : " + getCurrentStatus());
        // Statuses are compared as raw numbers; for example, status 0 ends the request at once
        // with -1.
        switch (getCurrentStatus()) {
            case 0:
                onRequestCompleted(-1);
                break;
            case 19:
            {
                // The pass flag stays true until the next authentication start or
                // setAuthPass(false), so a pass from an earlier run is reused without a new
                // exchange.
                if (RcspAuthManager.getInstance().isAuthPass()) {
                    Log.e(TAG, "\u6770\u7406\u8bbe\u5907\u8ba4\u8bc1\u5df2\u901a\u8fc7");
                    onRequestCompleted(0);
                } else {
                    startOnlyDeviceAuth();
                }
            }
                break;
            // Any other status returns without calling onRequestCompleted.
            default:
                break;
        }

    }
}
