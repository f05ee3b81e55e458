// Stand-in for the Pangle ad SDK's mediation privacy settings, as the app answers them.
package com.bytedance.sdk.openadsdk.mediation.init;

import java.util.List;

public interface IMediationPrivacyConfig {
    boolean isLimitPersonalAds();
    List getCustomAppList();
    boolean isProgrammaticRecommend();
    List getCustomDevImeis();
    boolean isCanUseOaid();
}
