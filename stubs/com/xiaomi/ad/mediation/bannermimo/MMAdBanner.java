package com.xiaomi.ad.mediation.bannermimo;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: the ad SDK's banner loader. */
public class MMAdBanner {
    final Activity activity;
    final String slotId;

    public MMAdBanner(Activity activity, String slotId) {
        this.activity = activity;
        this.slotId = slotId;
    }

    public void onCreate() {
    }

    public void load(final MMAdConfig config, final BannerAdListener listener) {
        PlaceholderAd.answer(new Runnable() {
            @Override
            public void run() {
                if (MiMoNewSdk.loadError != null) {
                    listener.onBannerAdLoadError(MiMoNewSdk.loadError);
                    return;
                }
                List<MMBannerAd> ads = new ArrayList<>();
                for (int i = 0; i < MiMoNewSdk.fill; i++) {
                    ads.add(new MMBannerAd(config));
                }
                listener.onBannerAdLoaded(ads);
            }
        });
    }

    public interface BannerAdListener {
        void onBannerAdLoaded(List<MMBannerAd> ads);

        void onBannerAdLoadError(MMAdError error);
    }
}
