package com.evmero.protocol.shareprence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the SDK stores about the connected band (its functions and protocol versions, mostly learnt
 * in the password check) and about the last syncs, in shared preferences. The SDK writes it
 * through edit() with the keys below; callers read it through the getters.
 */
public class VpSpGetUtil {
    public static final String SUPPORT_READ_DEVICE_MANUAL = "support_read_device_manual";
    public static final String READ_DEVICE_MANUAL_TYPES = "read_device_manual_types";
    public static final String SPO2H_TYPE = "spo2h_type";
    public static final String SPO2H_ALL_DAY = "spo2h_all_day";
    public static final String ORIGIN_PROTOCOL_VERSION = "origin_protocol_version";
    public static final String MAC_ADDRESS = "mac_address";
    public static final String MANUAL_MEASURE_TIME = "manual_measure_time";
    public static final String MANUAL_MEASURE_KEY = "manual_measure_key";
    public static final String LATEST_DEVICE_DATA_SYNC_TIME = "latest_device_data_sync_time";
    public static final String SUPPORT_NIGHT_TURN = "support_night_turn";
    public static final String SUPPORT_BUMP_BP = "support_bump_bp";
    public static final String BLOOD_PRESSURE_TAG = "blood_pressure_tag";
    public static final String BLOOD_GLUCOSE_TAG = "blood_glucose_tag";
    public static final String MTU = "mtu";
    public static final String BIG_TRAN_TYPE = "big_tran_type";
    public static final String WATCHUI_CUSTOM = "watchui_custom";
    public static final String WATCHUI_SERVER = "watchui_server";
    public static final String SUPPORT_AGPS = "support_agps";
    public static final String JIELI_DEVICE = "jieli_device";
    public static final String ZK_DEVICE = "zk_device";
    public static final String ZK569X_DEVICE = "zk569x_device";
    public static final String SUPPORT_WEATHER = "support_weather";
    public static final String UM_WEATHER = "um_weather";

    private final SharedPreferences sp;

    private VpSpGetUtil(Context context) {
        sp = context.getSharedPreferences("vp_sp_variable", Context.MODE_PRIVATE);
    }

    public static VpSpGetUtil getVpSpVariInstance(Context context) {
        return new VpSpGetUtil(context);
    }

    public SharedPreferences.Editor edit() {
        return sp.edit();
    }

    public boolean isSupportReadDeviceManual() {
        return sp.getBoolean(SUPPORT_READ_DEVICE_MANUAL, false);
    }

    /** The manual data types the band stores, as a DeviceManualDataType bit mask. */
    public int getSupportReadDeviceManual() {
        return sp.getInt(READ_DEVICE_MANUAL_TYPES, 0);
    }

    public int getSpo2hType() {
        return sp.getInt(SPO2H_TYPE, 0);
    }

    public boolean supportSpo2hAllDay() {
        return sp.getBoolean(SPO2H_ALL_DAY, false);
    }

    public int getOriginProtocolVersion() {
        return sp.getInt(ORIGIN_PROTOCOL_VERSION, 0);
    }

    public String getMacAddress() {
        return sp.getString(MAC_ADDRESS, null);
    }

    public long getManualMeasureLastTime() {
        return sp.getLong(MANUAL_MEASURE_TIME, 0L);
    }

    /** Stores the time of the last manual data read and the key (device) it belongs to. */
    public void saveManualMeasureTime(long time, String key) {
        sp.edit().putLong(MANUAL_MEASURE_TIME, time).putString(MANUAL_MEASURE_KEY, key).apply();
    }

    public void putLatestDeviceDataSyncTime(long time) {
        sp.edit().putLong(LATEST_DEVICE_DATA_SYNC_TIME, time).apply();
    }

    public boolean isSupportNightturnSetting() {
        return sp.getBoolean(SUPPORT_NIGHT_TURN, false);
    }

    public boolean isSupportBumpBp() {
        return sp.getBoolean(SUPPORT_BUMP_BP, false);
    }

    public int getBloodPressureTag() {
        return sp.getInt(BLOOD_PRESSURE_TAG, 0);
    }

    public int getBloodGlucoseTag() {
        return sp.getInt(BLOOD_GLUCOSE_TAG, 0);
    }

    /** The negotiated MTU, -1 while none was set. */
    public int getMtuValue() {
        return sp.getInt(MTU, -1);
    }

    public int getBigTranType() {
        return sp.getInt(BIG_TRAN_TYPE, 0);
    }

    public int getWatchuiCoustom() {
        return sp.getInt(WATCHUI_CUSTOM, 0);
    }

    public int getWatchuiServer() {
        return sp.getInt(WATCHUI_SERVER, 0);
    }

    public boolean isSupoortAGPS() {
        return sp.getBoolean(SUPPORT_AGPS, false);
    }

    public boolean isJieLiDevice() {
        return sp.getBoolean(JIELI_DEVICE, false);
    }

    public boolean isZKDevice() {
        return sp.getBoolean(ZK_DEVICE, false);
    }

    public boolean isZK569XDevice() {
        return sp.getBoolean(ZK569X_DEVICE, false);
    }

    /** Whether the band shows weather at all (the answer of getFunctionCheck()). */
    public boolean checkWeather() {
        return sp.getBoolean(SUPPORT_WEATHER, false);
    }

    /** Whether the band takes only the current weather (WeatherData2). */
    public boolean isUMweather() {
        return sp.getBoolean(UM_WEATHER, false);
    }
}
