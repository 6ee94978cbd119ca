/* Stand-in for the Google Mobile Ads SDK, an ad service that is not served here: no ad fills. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * Answers unpaid: no ad fills unless a test's own call to setTestReward gives one. A filled ad,
 * once shown, opens, grants that reward and closes.
 */
public class RewardedAd {
    private static RewardItem testReward;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public static void setTestReward(RewardItem reward) {
        testReward = reward;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        loaded = testReward != null;
        if (loaded) {
            callback.onRewardedAdLoaded();
        } else {
            callback.onRewardedAdFailedToLoad(new LoadAdError());
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        loaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(testReward);
        callback.onRewardedAdClosed();
    }
}
