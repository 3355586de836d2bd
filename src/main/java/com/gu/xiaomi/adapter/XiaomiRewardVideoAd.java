/*
 * Loads a reward video through the mediation SDK, shows it as soon as it arrives, and turns its
 * interaction events into calls on the base adapter and on callback. A reward event first reports
 * through BaseAdAdapter.reportReward with a count of 5, then passes GudaAdResult.REWARD to the
 * callback. Closing passes GudaAdResult.CLOSE. Showing and closing also write a boolean into the
 * adapter's own adExtras JSON through recordFlag, true on show and false on close. The MMAdConfig,
 * with its sizes and reward fields, is built once and reused across loads.
 */
package com.gu.xiaomi.adapter;

import android.app.Activity;

import com.android.support.sdk.Guda;
import com.gu.mobilead.GudaAdCallback;
import com.gu.mobilead.GudaAdResult;
import com.gu.mobileada.GudaAd;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import org.json.JSONException;
import org.json.JSONObject;

public final class XiaomiRewardVideoAd extends BaseAdAdapter {
    private MMAdConfig adConfig;
    /**
     * This object belongs to this adapter, unlike the interstitial's shared adContext.adJson.
     * recordFlag writes into it.
     */
    JSONObject adExtras = new JSONObject();

    public XiaomiRewardVideoAd(AdContext adContext) {
        super(StringCipher.decode("c684da01f6f258fd237f85dd33742697fbffd791"), adContext);
    }

    /**
     * Puts shown under a fixed key, overwriting the previous value, then hands the whole object to
     * Guda.setOtherAdJsonObect. If put throws a JSONException, the hand-off is skipped without any
     * report.
     */
    private void recordFlag(boolean shown) {
        try {
            this.adExtras.put(StringCipher.decode("cb9efa19f5e477d92e488f"), shown);
            Guda.setOtherAdJsonObect(this.adExtras, GudaAd.mClassLoader);
        } catch (JSONException e) {
        }
    }

    @Override
    public final void load(Activity activity, GudaAdCallback gudaAdCallback, AdSettings.RequestParams requestParams) {
        super.load(activity, gudaAdCallback, requestParams);
        // No previously loaded ad is destroyed here, unlike in the banner and interstitial
        // adapters. The loaded ad exists only as a listener argument.
        MMAdRewardVideo adRewardVideo = new MMAdRewardVideo(activity, requestParams.slotId);
        adRewardVideo.onCreate();
        // The config, including the reward fields, is set only on the first load. Later loads
        // reuse it, pointed at the activity passed in.
        if (this.adConfig == null) {
            this.adConfig = new MMAdConfig();
            this.adConfig.supportDeeplink = true;
            this.adConfig.imageHeight = 1920;
            this.adConfig.imageWidth = 1080;
            this.adConfig.viewHeight = 1920;
            this.adConfig.viewWidth = 1080;
            // A rewardCount of 5 matches the fixed count passed to reportReward below. Changing
            // one without the other makes them disagree.
            this.adConfig.rewardCount = 5;
            this.adConfig.rewardName = StringCipher.decode("4b6a38942212");
            this.adConfig.userId = StringCipher.decode("ca8cc605fbfd108279");
        }
        // Only the activity is refreshed on each load. The reward name and user id keep their
        // first-load values.
        this.adConfig.setRewardVideoActivity(activity);
        adRewardVideo.load(this.adConfig, new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public final void onRewardVideoAdLoadError(MMAdError error) {
                // The log message is built but never written out.
                StringCipher.decode("ce94ca");
                new StringBuilder().append(StringCipher.decode("c185c81ff4f64d90234393cf207262a4e0e9dd8cc9a644a2de")).append(error.errorMessage).append(StringCipher.decode("82c1ca1efef601d93917")).append(error.errorCode);
                // The code alone is reported, as text.
                notifyError(String.valueOf(error.errorCode));
            }

            @Override
            public final void onRewardVideoAdLoaded(MMRewardVideoAd rewardVideoAd) {
                // A null ad is reported as an error.
                if (rewardVideoAd != null) {
                    // A new listener is created for each loaded ad, so its click flag starts out
                    // false for every ad.
                    rewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
                        // Reports only the first click.
                        boolean rewarded;

                        @Override
                        public final void onAdClicked(MMRewardVideoAd rewardVideoAd) {
                            if (!this.rewarded) {
                                this.rewarded = true;
                                notifyClicked();
                            }
                        }

                        @Override
                        public final void onAdClosed(MMRewardVideoAd rewardVideoAd) {
                            // The close result goes straight to callback with an empty string, and
                            // then the flag is cleared.
                            callback.result(GudaAdResult.CLOSE, "");
                            recordFlag(false);
                        }

                        @Override
                        public final void onAdError(MMRewardVideoAd rewardVideoAd, MMAdError error) {
                            // Errors that arrive after loading take the same path as load errors,
                            // reported by code only.
                            notifyError(String.valueOf(error.errorCode));
                        }

                        @Override
                        public final void onAdReward(MMRewardVideoAd rewardVideoAd, MMAdReward reward) {
                            // This uses the outer adapter's activity and requestParams through
                            // XiaomiRewardVideoAd.this. The reward is reported before the callback
                            // hears REWARD.
                            BaseAdAdapter.reportReward(XiaomiRewardVideoAd.this.activity, adSlot, XiaomiRewardVideoAd.this.requestParams, 5, "");
                            callback.result(GudaAdResult.REWARD, "");
                        }

                        @Override
                        public final void onAdShown(MMRewardVideoAd rewardVideoAd) {
                            // notifyShown receives false, and the flag recorded right after it is
                            // true.
                            notifyShown(false);
                            recordFlag(true);
                        }

                        @Override
                        public final void onAdVideoComplete(MMRewardVideoAd rewardVideoAd) {
                        }

                        @Override
                        public final void onAdVideoSkipped(MMRewardVideoAd rewardVideoAd) {
                        }
                    });
                    // The ad is shown on the activity passed to load, straight from the load
                    // callback.
                    rewardVideoAd.showAd(activity);
                } else {
                    // A null ad gets the same fixed message that the other adapters use.
                    notifyError(StringCipher.decode("cc828910feb353d53e5892c421"));
                }
            }
        });
    }
}
