// Stand-in for the Pangle ad SDK's ad loader and its load callbacks.
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {
    void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener);

    interface RewardVideoAdListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
        Object onRewardVideoCached(TTRewardVideoAd ad);
        Object onError(int code, String message);
    }
}
