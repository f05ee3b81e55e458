// Stand-in for JieLi's jl_rcsp OnWatchCallback: the watch events a caller may override, no-ops by default.
package com.jieli.jl_rcsp.interfaces.watch;

import android.bluetooth.BluetoothDevice;

public abstract class OnWatchCallback {

    public void onMandatoryUpgrade(BluetoothDevice device) {
    }

    public void onResourceUpdateUnfinished(BluetoothDevice device) {
    }

    public void onWatchSystemInit(int code) {
    }
}
