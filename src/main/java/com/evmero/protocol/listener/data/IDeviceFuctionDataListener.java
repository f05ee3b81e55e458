/*
 * Receives the band's function support report. Only onFunctionSupportDataChange must be
 * implemented; the five package reports default to doing nothing, so an implementer overrides just
 * the packages it needs.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.DeviceFunctionPackage1;
import com.evmero.protocol.model.datas.DeviceFunctionPackage2;
import com.evmero.protocol.model.datas.DeviceFunctionPackage3;
import com.evmero.protocol.model.datas.DeviceFunctionPackage4;
import com.evmero.protocol.model.datas.DeviceFunctionPackage5;
import com.evmero.protocol.model.datas.FunctionDeviceSupportData;

/**
 * The functions the band reports after the password check; the function packages are optional.
 */
public interface IDeviceFuctionDataListener {
    void onFunctionSupportDataChange(FunctionDeviceSupportData functionSupport);

    /**
     * The empty body means a listener that does not override this ignores package 1; packages 2 to
     * 5 follow the same rule.
     */
    default void onDeviceFunctionPackage1Report(DeviceFunctionPackage1 data) {
    }

    default void onDeviceFunctionPackage2Report(DeviceFunctionPackage2 data) {
    }

    default void onDeviceFunctionPackage3Report(DeviceFunctionPackage3 data) {
    }

    default void onDeviceFunctionPackage4Report(DeviceFunctionPackage4 data) {
    }

    default void onDeviceFunctionPackage5Report(DeviceFunctionPackage5 data) {
    }
}
