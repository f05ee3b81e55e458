// Stand-in for the Pangle ad SDK's rewarded video and its play callbacks.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public interface TTRewardVideoAd {
    void setRewardAdInteractionListener(RewardAdInteractionListener listener);
    void showRewardVideoAd(Activity activity);

    interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        Object onVideoError();
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String message);
        void onSkippedVideo();
        void onVideoComplete();
        Object onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
        Object onAdClose();
    }
}
