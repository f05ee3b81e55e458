package com.evmero.protocol.model.datas;

/**
 * Function package 1 the band reports after the password check; the app takes no values from it.
 */
public class DeviceFunctionPackage1 {
}
