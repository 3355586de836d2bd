package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

/** Stand-in: the ad SDK's reward video loader. */
public class MMAdRewardVideo {
    final Activity activity;
    final String slotId;

    public MMAdRewardVideo(Activity activity, String slotId) {
        this.activity = activity;
        this.slotId = slotId;
    }

    public void onCreate() {
    }

    public void load(final MMAdConfig config, final RewardVideoAdListener listener) {
        PlaceholderAd.answer(new Runnable() {
            @Override
            public void run() {
                if (MiMoNewSdk.loadError != null) {
                    listener.onRewardVideoAdLoadError(MiMoNewSdk.loadError);
                } else {
                    listener.onRewardVideoAdLoaded(MiMoNewSdk.fill > 0 ? new MMRewardVideoAd(config) : null);
                }
            }
        });
    }

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoadError(MMAdError error);

        void onRewardVideoAdLoaded(MMRewardVideoAd ad);
    }
}
