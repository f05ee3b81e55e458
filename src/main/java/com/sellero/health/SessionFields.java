/*
 * Static helpers that read optional int and string fields from a React Native ReadableMap,
 * returning null instead of failing when a key is missing or null. The class also holds one shared
 * ad SDK controller that refuses device data and limits personal ads. Callers get that controller
 * through customController.
 */
package com.sellero.health;

import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.facebook.react.bridge.ReadableMap;

import kotlin.text.StringsKt;

import java.util.Collections;
import java.util.List;

public abstract class SessionFields {

    /**
     * Returns null for an absent key or an explicit null, so callers can tell "not given" apart
     * from 0.
     */
    public static Integer readInt(ReadableMap m, String key) {
        if (!m.hasKey(key) || m.isNull(key)) return null;
        return m.getInt(key);
    }

    /**
     * Null for an absent key, JSON null, or a value that is empty after trimming.
     */
    public static String readString(ReadableMap m, String key) {
        if (!m.hasKey(key) || m.isNull(key)) return null;
        String v = m.getString(key);
        if (v == null) return null;
        // For example, "  abc " becomes "abc", while "   " falls through to null.
        v = StringsKt.trim(v).toString();
        return v.length() > 0 ? v : null;
    }

    /**
     * Shared {@link TTCustomController}: limits personal ads and denies the SDK device identifiers,
     * location, phone state, Wi-Fi state, audio recording and external storage. Stateless.
     */
    private static final TTCustomController CONTROLLER = new TTCustomController() {
        // Every permission query here answers false and every identifier getter answers null.
        @Override public boolean isCanUseWifiState() { return false; }
        @Override public String getMacAddress() { return null; }
        @Override public String getDevOaid() { return null; }
        @Override public String getAndroidId() { return null; }
        @Override public boolean isCanUsePhoneState() { return false; }
        @Override public String getDevImei() { return null; }
        @Override public boolean alist() { return false; }
        @Override public boolean isCanUseWriteExternal() { return false; }
        @Override public boolean isCanUseLocation() { return false; }
        @Override public boolean isCanUseAndroidId() { return false; }
        @Override public boolean isCanUsePermissionRecordAudio() { return false; }
        @Override public boolean isCanUseMessage() { return false; }

        @Override
        public IMediationPrivacyConfig getMediationPrivacyConfig() {
            // A new privacy config object is built on each call, with empty custom app and IMEI
            // lists.
            return new IMediationPrivacyConfig() {
                @Override public boolean isLimitPersonalAds() { return true; }
                @Override public List getCustomAppList() { return Collections.emptyList(); }
                @Override public boolean isProgrammaticRecommend() { return false; }
                @Override public List getCustomDevImeis() { return Collections.emptyList(); }
                @Override public boolean isCanUseOaid() { return false; }
            };
        }
    };

    /**
     * Returns the same controller instance on every call.
     */
    public static TTCustomController customController() {
        return CONTROLLER;
    }
}
