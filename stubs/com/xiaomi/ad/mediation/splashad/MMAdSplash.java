package com.xiaomi.ad.mediation.splashad;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

/**
 * Stand-in: the ad SDK's splash. It loads and shows at once, as an orange block in the splash
 * container with a Skip button, and dismisses itself after {@link #SHOW_MS}.
 */
public class MMAdSplash {
    public static final long SHOW_MS = 5000;

    final Activity activity;
    final String slotId;

    public MMAdSplash(Activity activity, String slotId) {
        this.activity = activity;
        this.slotId = slotId;
    }

    public void onCreate() {
    }

    public void load(final MMAdConfig config, final SplashAdInteractionListener listener) {
        PlaceholderAd.answer(new Runnable() {
            @Override
            public void run() {
                if (MiMoNewSdk.loadError != null) {
                    listener.onError(MiMoNewSdk.loadError);
                    return;
                }
                if (MiMoNewSdk.fill <= 0 || config.splashContainer == null) {
                    listener.onError(new MMAdError(-1, "no splash ad"));
                    return;
                }
                final boolean[] over = new boolean[1];
                final View view = PlaceholderAd.show(activity, config.splashContainer, Color.rgb(230, 120, 20), "Skip",
                        new PlaceholderAd.Actions() {
                            @Override
                            public void click() {
                                listener.onAdClicked();
                            }

                            @Override
                            public void close() {
                                over[0] = true;
                                listener.onAdSkip();
                            }
                        });
                listener.onAdShow();
                PlaceholderAd.later(new Runnable() {
                    @Override
                    public void run() {
                        if (!over[0]) {
                            PlaceholderAd.remove(view);
                            listener.onAdDismissed();
                        }
                    }
                }, SHOW_MS);
            }
        });
    }

    public interface SplashAdInteractionListener {
        void onAdClicked();

        void onAdDismissed();

        void onAdShow();

        void onAdSkip();

        void onError(MMAdError error);
    }
}
