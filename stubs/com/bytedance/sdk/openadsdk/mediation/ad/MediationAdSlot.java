// Stand-in for the Pangle ad SDK's mediation request: holds the reward and extras the app asks for.
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

public final class MediationAdSlot {
    String rewardName;
    int rewardAmount;
    final Map<String, Object> extras = new HashMap<>();

    public static final class Builder {
        private final MediationAdSlot slot = new MediationAdSlot();

        public Builder setRewardName(String rewardName) { slot.rewardName = rewardName; return this; }
        public Builder setRewardAmount(int rewardAmount) { slot.rewardAmount = rewardAmount; return this; }
        public Builder setExtraObject(String key, Object value) { slot.extras.put(key, value); return this; }
        public MediationAdSlot build() { return slot; }
    }
}
