package com.xiaomi.ad.mediation.bannermimo;

import android.graphics.Color;
import android.view.View;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.PlaceholderAd;

/** Stand-in: a loaded banner, shown as a blue block in the banner container. */
public class MMBannerAd {
    private final MMAdConfig config;
    private View view;

    MMBannerAd(MMAdConfig config) {
        this.config = config;
    }

    public void show(final AdBannerActionListener listener) {
        if (config.bannerContainer == null) {
            listener.onAdRenderFail(-1, "no banner container");
            return;
        }
        view = PlaceholderAd.show(config.activity, config.bannerContainer, Color.rgb(30, 90, 200), "Close",
                new PlaceholderAd.Actions() {
                    @Override
                    public void click() {
                        listener.onAdClicked();
                    }

                    @Override
                    public void close() {
                        listener.onAdDismissed();
                    }
                });
        listener.onAdShow();
    }

    public void destroy() {
        PlaceholderAd.remove(view);
    }

    public interface AdBannerActionListener {
        void onAdRenderFail(int code, String message);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }
}
