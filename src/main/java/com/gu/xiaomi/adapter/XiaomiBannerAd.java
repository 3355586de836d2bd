/*
 * Loads one banner ad from the mediation SDK into a container the caller supplies, shows it at
 * once, and passes its load, render, show and click events to the base adapter's notify methods.
 * Each load destroys the banner kept from the previous load, empties the container and sets its
 * height to wrap content before it requests a new MMAdBanner. One MMAdConfig is kept across loads,
 * so the sizes set on the first load stay fixed while the container and activity are set again on
 * each call. The first banner in a successful result is kept in bannerAd, and errors are reported
 * by their numeric code as text.
 */
package com.gu.xiaomi.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.gu.mobilead.GudaAdCallback;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;

import java.util.List;

public final class XiaomiBannerAd extends BaseAdAdapter {
    private MMAdConfig adConfig;
    /**
     * Banner from the last successful load. It is written from the load listener, so a later load
     * can destroy it before replacing it.
     */
    MMBannerAd bannerAd;

    public XiaomiBannerAd(AdContext adContext) {
        super(StringCipher.decode("cf84eb10f4fd44c2"), adContext);
    }

    @Override
    public final void load(Activity activity, ViewGroup viewGroup, GudaAdCallback gudaAdCallback, AdSettings.RequestParams requestParams) {
        super.load(activity, viewGroup, gudaAdCallback, requestParams);
        // Destroying it first releases the previous banner before a new one is requested. On the
        // first load the field is null and this step is skipped.
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
        }
        viewGroup.removeAllViews();
        // This needs the container to already have layout params, because getLayoutParams is
        // dereferenced directly.
        viewGroup.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        MMAdBanner adBanner = new MMAdBanner(activity, requestParams.slotId);
        // onCreate is called on the new loader before load, the same order every adapter here
        // follows.
        adBanner.onCreate();
        // The config is built only on the first load. Each load points it at the container and
        // activity passed in.
        if (this.adConfig == null) {
            this.adConfig = new MMAdConfig();
            this.adConfig.supportDeeplink = true;
            // Image 640x320, a 2:1 ratio, and view 360x54 are set once and reused by every later
            // load.
            this.adConfig.imageWidth = 640;
            this.adConfig.imageHeight = 320;
            this.adConfig.viewWidth = 360;
            this.adConfig.viewHeight = 54;
        }
        this.adConfig.setBannerContainer(viewGroup);
        this.adConfig.setBannerActivity(activity);
        adBanner.load(this.adConfig, new MMAdBanner.BannerAdListener() {
            @Override
            public final void onBannerAdLoadError(MMAdError error) {
                // The log message is built but never written out.
                StringCipher.decode("ce94ca");
                new StringBuilder().append(StringCipher.decode("c08cc71fffe101d5385f8fd8726b31a6a8")).append(error.errorMessage).append(StringCipher.decode("82c1ca1efef601d93917")).append(error.errorCode);
                // Only the error code, turned into text, reaches notifyError. The message is not
                // passed on.
                notifyError(String.valueOf(error.errorCode));
            }

            @Override
            public final void onBannerAdLoaded(List<MMBannerAd> list) {
                // A null or empty result is reported as an error, as the template adapter does.
                if (list != null && list.size() > 0) {
                    bannerAd = list.get(0);
                    // The banner is shown from inside the load callback, so it appears as soon as
                    // it loads with no separate show call.
                    bannerAd.show(new MMBannerAd.AdBannerActionListener() {
                        @Override
                        public final void onAdClicked() {
                            notifyClicked();
                        }

                        @Override
                        public final void onAdDismissed() {
                        }

                        @Override
                        public final void onAdRenderFail(int errorCode, String errorMessage) {
                            StringCipher.decode("ce94ca");
                            new StringBuilder().append(StringCipher.decode("d088c715ffe101d62b448ccf362621aef6fe88")).append(errorCode).append(StringCipher.decode("8e80da16bafa528a")).append(errorMessage);
                            notifyError(String.valueOf(errorCode));
                        }

                        @Override
                        public final void onAdShow() {
                            // The banner passes false here, as the reward and splash adapters do,
                            // while the interstitial and template adapters pass true.
                            notifyShown(false);
                        }
                    });
                } else {
                    notifyError(StringCipher.decode("cc828910feb353d53e5892c421"));
                }
            }
        });
    }
}
