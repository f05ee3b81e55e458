package com.evmero.protocol.model.settings;

/**
 * The band's custom settings as it reports them: units, clock, automatic detections and
 * reminders, each on or off.
 */
public class CustomSettingData {
    public boolean isHaveMetricSystem;
    public boolean isMetricSystemValue;
    public boolean is24Hour;
    public boolean isOpenAutoHeartDetect;
    public boolean isOpenAutoBpDetect;
    public boolean sportOverRemain;
    public boolean voiceBpHeart;
    public boolean findPhoneUi;
    public boolean secondsWatch;
    public boolean lowSpo2hRemain;
    public boolean skin;
    public boolean autoIncall;
    public boolean autoHrv;
    public boolean disconnectRemind;
    public boolean sos;
    public boolean ppg;
    public boolean autoTemperatureDetect;
}
