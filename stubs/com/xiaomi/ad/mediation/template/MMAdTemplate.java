package com.xiaomi.ad.mediation.template;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: the ad SDK's template (native) ad loader. */
public class MMAdTemplate {
    final Activity activity;
    final String slotId;

    public MMAdTemplate(Activity activity, String slotId) {
        this.activity = activity;
        this.slotId = slotId;
    }

    public void onCreate() {
    }

    public void load(final MMAdConfig config, final TemplateAdListener listener) {
        PlaceholderAd.answer(new Runnable() {
            @Override
            public void run() {
                if (MiMoNewSdk.loadError != null) {
                    listener.onTemplateAdLoadError(MiMoNewSdk.loadError);
                    return;
                }
                List<MMTemplateAd> ads = new ArrayList<>();
                for (int i = 0; i < MiMoNewSdk.fill; i++) {
                    ads.add(new MMTemplateAd(activity, config));
                }
                listener.onTemplateAdLoaded(ads);
            }
        });
    }

    public interface TemplateAdListener {
        void onTemplateAdLoadError(MMAdError error);

        void onTemplateAdLoaded(List<MMTemplateAd> ads);
    }
}
