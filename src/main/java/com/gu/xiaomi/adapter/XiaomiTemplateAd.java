/*
 * Loads a template ad into the caller's viewGroup, centres that container, narrows the ad view to
 * half the screen width in landscape, and shows the first ad returned. The MMAdConfig, with
 * 200x200 sizes, is built once, and each load points it at the new container. The ad kept in
 * templateAd from the previous load is destroyed before the new request is made. A click reports
 * the event, destroys the ad, empties the container, and clears templateAd only if it still holds
 * that same ad. Render failures and later errors go to notifyError.
 */
package com.gu.xiaomi.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gu.mobilead.GudaAdCallback;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

public final class XiaomiTemplateAd extends BaseAdAdapter {
    private MMAdConfig adConfig;
    /**
     * The most recently loaded ad. A click clears it so that the next load does not destroy an ad
     * that has already been released.
     */
    MMTemplateAd templateAd;

    public XiaomiTemplateAd(AdContext adContext) {
        super(StringCipher.decode("cf84fd3ffbe748c62f"), adContext);
    }

    @Override
    public final void load(final Activity activity, final ViewGroup viewGroup, GudaAdCallback gudaAdCallback, AdSettings.RequestParams requestParams) {
        super.load(activity, viewGroup, gudaAdCallback, requestParams);
        MMAdTemplate adTemplate = new MMAdTemplate(activity, requestParams.slotId);
        adTemplate.onCreate();
        // The config is built on the first load; each load points it at the viewGroup passed in,
        // which the layout changes below also apply to.
        if (this.adConfig == null) {
            this.adConfig = new MMAdConfig();
            // Every size is 200, so image and view are both square.
            this.adConfig.imageHeight = 200;
            this.adConfig.imageWidth = 200;
            this.adConfig.viewHeight = 200;
            this.adConfig.viewWidth = 200;
        }
        this.adConfig.setTemplateContainer(viewGroup);
        if (this.templateAd != null) {
            // This happens after the config is pointed at viewGroup but before the request. The
            // banner adapter, by contrast, destroys its old ad first.
            this.templateAd.destroy();
        }
        adTemplate.load(this.adConfig, new MMAdTemplate.TemplateAdListener() {
            @Override
            public final void onTemplateAdLoadError(MMAdError error) {
                // The log message is built but never written out.
                StringCipher.decode("ce94ca");
                new StringBuilder().append(StringCipher.decode("e59ef118fbfc6cd91e488dda3e6736a4d3eec691a4a441a0c48c1ad9f7a12507a31291")).append(error.errorMessage).append(StringCipher.decode("82c1ca1efef601d93917")).append(error.errorCode);
                notifyError(String.valueOf(error.errorCode));
            }

            @Override
            public final void onTemplateAdLoaded(List<MMTemplateAd> list) {
                // Null and empty results both report the fixed message and return before any
                // layout is changed.
                if (list == null || list.size() <= 0) {
                    notifyError(StringCipher.decode("cc828910feb353d53e5892c421"));
                    return;
                }
                // Only the first ad is used. The cast below needs the container to have
                // FrameLayout.LayoutParams, otherwise a ClassCastException is thrown.
                templateAd = list.get(0);
                ((FrameLayout.LayoutParams) viewGroup.getLayoutParams()).gravity = Gravity.CENTER;
                // In landscape the ad view takes half the screen width.
                if (XiaomiTemplateAd.this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Example: a widthPixels of 2340 gives a width of 1170. The int cast
                    // truncates, so 2341 also gives 1170.
                    DisplayMetrics displayMetrics = XiaomiTemplateAd.this.activity.getResources().getDisplayMetrics();
                    // Width and height are set on adContext.adView rather than on viewGroup. In
                    // portrait that view keeps its current size.
                    ViewGroup.LayoutParams layoutParams = adContext.adView.getLayoutParams();
                    layoutParams.width = (int) (displayMetrics.widthPixels * 0.5d);
                    adContext.adView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                templateAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                    // Destroys the ad first, then removes its views from the container.
                    private void release(MMTemplateAd ad, ViewGroup viewGroup) {
                        ad.destroy();
                        viewGroup.removeAllViews();
                    }

                    @Override
                    public final void onAdClicked() {
                        notifyClicked();
                        // A click both reports and tears this ad down, emptying the container right
                        // away; the next load then has no ad of its own to destroy.
                        release(list.get(0), viewGroup);
                        // The comparison is by identity, so an ad stored by a later load is not
                        // cleared.
                        if (templateAd == list.get(0)) {
                            templateAd = null;
                        }
                    }

                    @Override
                    public final void onAdDismissed() {
                    }

                    @Override
                    public final void onAdLoaded() {
                    }

                    @Override
                    public final void onAdRenderFailed() {
                        // A render failure gets a fixed message instead of an SDK error code.
                        notifyError(StringCipher.decode("d088c715ffe101d62b448ccf36"));
                    }

                    @Override
                    public final void onAdShow() {
                        // The template adapter passes true here, as the interstitial adapter does.
                        notifyShown(true);
                    }

                    @Override
                    public final void onError(MMAdError error) {
                        // Errors after showing are reported by code only. The ad is not destroyed
                        // here.
                        notifyError(String.valueOf(error.errorCode));
                    }
                });
            }
        });
    }
}
