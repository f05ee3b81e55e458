package com.evmero.protocol.listener.data;

import com.inuker.bluetooth.library.search.SearchResult;

/**
 * Each band a scan finds.
 */
public interface IDeviceScanListener {
    void onDeviceFound(SearchResult result);
}
