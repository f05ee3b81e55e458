// Stand-in for the Pangle ad SDK's privacy controller, as the app answers it.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;

public interface TTCustomController {
    boolean isCanUseWifiState();
    String getMacAddress();
    String getDevOaid();
    String getAndroidId();
    boolean isCanUsePhoneState();
    String getDevImei();
    boolean alist();
    boolean isCanUseWriteExternal();
    boolean isCanUseLocation();
    boolean isCanUseAndroidId();
    boolean isCanUsePermissionRecordAudio();
    boolean isCanUseMessage();
    IMediationPrivacyConfig getMediationPrivacyConfig();
}
