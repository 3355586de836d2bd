/*
 * Loads a splash ad into a full-screen FrameLayout laid over the current activity, and forwards
 * click, show and error events to the base adapter. The container is created and added to an
 * activity's content once, then reused. Dismissing or skipping the ad empties the container but
 * leaves it attached. The MMAdConfig is built once, with 1080x1920 sizes and a timeout of 3000,
 * and each load points it at the activity and the container.
 */
package com.gu.xiaomi.adapter;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gu.mobilead.GudaAdCallback;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;

public final class XiaomiSplashAd extends BaseAdAdapter {
    private MMAdConfig adConfig;
    /**
     * The container is tied to the activity that created it. A load from another activity replaces
     * this field and adds a new container there, while the old container stays in the old
     * activity.
     */
    FrameLayout splashContainer;

    public XiaomiSplashAd(AdContext adContext) {
        super(StringCipher.decode("c684da01f6f258fd237e90c633752a"), adContext);
    }

    @Override
    public final void load(Activity activity, GudaAdCallback gudaAdCallback, AdSettings.RequestParams requestParams) {
        super.load(activity, gudaAdCallback, requestParams);
        MMAdSplash adSplash = new MMAdSplash(activity, requestParams.slotId);
        // onCreate runs on the fresh loader before load is called.
        adSplash.onCreate();
        // The container is added to each activity once. Later loads from it reuse the container,
        // and each load points the config at it.
        if (this.splashContainer == null || this.splashContainer.getContext() != activity) {
            // Full-screen container laid over the activity's content.
            this.splashContainer = new FrameLayout(activity);
            // MATCH_PARENT in both directions, added through addContentView, lays the container
            // over everything already in the activity's content.
            activity.addContentView(this.splashContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (this.adConfig == null) {
            this.adConfig = new MMAdConfig();
            this.adConfig.imageHeight = 1920;
            this.adConfig.imageWidth = 1080;
            this.adConfig.viewWidth = 1080;
            this.adConfig.viewHeight = 1920;
            // The timeout value of 3000 is handed to the SDK and is not checked anywhere in this
            // adapter.
            this.adConfig.splashAdTimeOut = 3000;
        }
        this.adConfig.setSplashActivity(activity);
        // The container is set on every load because it may have just been replaced for a
        // different activity.
        this.adConfig.setSplashContainer(this.splashContainer);
        adSplash.load(this.adConfig, new MMAdSplash.SplashAdInteractionListener() {
            @Override
            public final void onAdClicked() {
                notifyClicked();
            }

            @Override
            public final void onAdDismissed() {
                // Only the children are removed, so the empty container stays attached for the
                // next load.
                splashContainer.removeAllViews();
            }

            @Override
            public final void onAdShow() {
                notifyShown(false);
            }

            @Override
            public final void onAdSkip() {
                // A skip clears the container, as a dismiss does.
                splashContainer.removeAllViews();
            }

            @Override
            public final void onError(MMAdError error) {
                // The log message is built but never written out.
                StringCipher.decode("eeb4ea");
                new StringBuilder().append(StringCipher.decode("d19dc510e9fb01d5385f8fd868")).append(error.errorMessage).append(StringCipher.decode("8e8ec615ffa9")).append(error.errorCode);
                // Load and display errors both arrive here and are reported by code only.
                notifyError(String.valueOf(error.errorCode));
            }
        });
    }
}
