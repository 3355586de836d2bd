package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

/** Stand-in: the ad SDK's full-screen interstitial loader. */
public class MMAdFullScreenInterstitial {
    final Activity activity;
    final String slotId;

    public MMAdFullScreenInterstitial(Activity activity, String slotId) {
        this.activity = activity;
        this.slotId = slotId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, final FullScreenInterstitialAdListener listener) {
        PlaceholderAd.answer(new Runnable() {
            @Override
            public void run() {
                if (MiMoNewSdk.loadError != null) {
                    listener.onFullScreenInterstitialAdLoadError(MiMoNewSdk.loadError);
                } else {
                    listener.onFullScreenInterstitialAdLoaded(MiMoNewSdk.fill > 0 ? new MMFullScreenInterstitialAd() : null);
                }
            }
        });
    }

    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoadError(MMAdError error);

        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);
    }
}
