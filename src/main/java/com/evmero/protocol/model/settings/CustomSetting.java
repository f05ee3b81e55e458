package com.evmero.protocol.model.settings;

/**
 * Custom settings to write to the band, in the order the band takes them.
 */
public class CustomSetting extends CustomSettingData {

    public CustomSetting(boolean isHaveMetricSystem, boolean isMetricSystemValue, boolean is24Hour,
                         boolean isOpenAutoHeartDetect, boolean isOpenAutoBpDetect, boolean sportOverRemain,
                         boolean voiceBpHeart, boolean findPhoneUi, boolean secondsWatch, boolean lowSpo2hRemain,
                         boolean skin, boolean autoIncall, boolean autoHrv, boolean disconnectRemind, boolean sos,
                         boolean ppg, boolean autoTemperatureDetect) {
        this.isHaveMetricSystem = isHaveMetricSystem;
        this.isMetricSystemValue = isMetricSystemValue;
        this.is24Hour = is24Hour;
        this.isOpenAutoHeartDetect = isOpenAutoHeartDetect;
        this.isOpenAutoBpDetect = isOpenAutoBpDetect;
        this.sportOverRemain = sportOverRemain;
        this.voiceBpHeart = voiceBpHeart;
        this.findPhoneUi = findPhoneUi;
        this.secondsWatch = secondsWatch;
        this.lowSpo2hRemain = lowSpo2hRemain;
        this.skin = skin;
        this.autoIncall = autoIncall;
        this.autoHrv = autoHrv;
        this.disconnectRemind = disconnectRemind;
        this.sos = sos;
        this.ppg = ppg;
        this.autoTemperatureDetect = autoTemperatureDetect;
    }
}
