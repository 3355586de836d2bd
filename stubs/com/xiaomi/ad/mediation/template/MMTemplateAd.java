package com.xiaomi.ad.mediation.template;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;

/** Stand-in: a loaded template ad, shown as a teal block in the template container. */
public class MMTemplateAd {
    private final Activity activity;
    private final MMAdConfig config;
    private View view;

    MMTemplateAd(Activity activity, MMAdConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public void showAd(final TemplateAdInteractionListener listener) {
        if (config.templateContainer == null) {
            listener.onAdRenderFailed();
            return;
        }
        listener.onAdLoaded();
        view = PlaceholderAd.show(activity, config.templateContainer, Color.rgb(0, 130, 130), "Close",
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

    public interface TemplateAdInteractionListener {
        void onAdClicked();

        void onAdDismissed();

        void onAdLoaded();

        void onAdRenderFailed();

        void onAdShow();

        void onError(MMAdError error);
    }
}
