package com.evmero.protocol.model.datas;

/**
 * The band's answer to the password check, with its firmware version.
 */
public class PwdData {
    private final String deviceVersion;

    public PwdData(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }
}
