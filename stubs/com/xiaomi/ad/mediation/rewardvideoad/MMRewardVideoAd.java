package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.graphics.Color;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;

/**
 * Stand-in: a loaded reward video, shown as a purple block over the activity. The video plays
 * for {@link #PLAY_MS}; once it has played to the end it grants the reward. Closing it earlier
 * skips the video and grants nothing.
 */
public class MMRewardVideoAd {
    public static final long PLAY_MS = 15000;

    private final MMAdConfig config;
    private RewardVideoAdInteractionListener listener;
    private boolean complete;
    private boolean closed;

    MMRewardVideoAd(MMAdConfig config) {
        this.config = config;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        PlaceholderAd.show(activity, null, Color.rgb(120, 50, 160), "Close", new PlaceholderAd.Actions() {
            @Override
            public void click() {
                listener.onAdClicked(MMRewardVideoAd.this);
            }

            @Override
            public void close() {
                closed = true;
                if (!complete) {
                    listener.onAdVideoSkipped(MMRewardVideoAd.this);
                }
                listener.onAdClosed(MMRewardVideoAd.this);
            }
        });
        listener.onAdShown(this);
        PlaceholderAd.later(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    complete = true;
                    listener.onAdVideoComplete(MMRewardVideoAd.this);
                    listener.onAdReward(MMRewardVideoAd.this, new MMAdReward(config.rewardName, config.rewardCount));
                }
            }
        }, PLAY_MS);
    }

    public interface RewardVideoAdInteractionListener {
        void onAdClicked(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdShown(MMRewardVideoAd ad);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdVideoSkipped(MMRewardVideoAd ad);
    }
}
