/*
 * Loads a full-screen interstitial through the mediation SDK for the activity passed in, shows it
 * as soon as it arrives, and forwards click, render-failure and show events to the base adapter.
 * Each load destroys the previous ad, creates a fresh loader, and reuses one MMAdConfig whose
 * 1080x1920 sizes are set only once. The loaded ad is kept in fullScreenAd. When it is shown, the
 * current time is stored under a key in the shared adContext.adJson, and that object is then
 * passed to Guda.setOtherAdJsonObect with GudaAd's class loader. Load and render failures are
 * reported by error code, and a null ad by a fixed message string.
 */
package com.gu.xiaomi.adapter;

import android.app.Activity;

import com.android.support.sdk.Guda;
import com.gu.mobilead.GudaAdCallback;
import com.gu.mobileada.GudaAd;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;

import org.json.JSONException;

public final class XiaomiInterstitialAd extends BaseAdAdapter {
    private MMAdConfig adConfig;
    /**
     * Set from the load listener. The next load calls onDestroy on it before making a new request.
     */
    public MMFullScreenInterstitialAd fullScreenAd;
    /**
     * A new loader replaces this on every load, so it holds only the loader from the most recent
     * call.
     */
    private MMAdFullScreenInterstitial interstitial;

    public XiaomiInterstitialAd(AdContext adContext) {
        super(StringCipher.decode("c684da01f6f258fd23648ed9377436"), adContext);
    }

    @Override
    public final void load(final Activity activity, GudaAdCallback gudaAdCallback, AdSettings.RequestParams requestParams) {
        super.load(activity, gudaAdCallback, requestParams);
        if (this.fullScreenAd != null) {
            // This releases the previously loaded ad. It is skipped on the first load, or after a
            // load that returned null.
            this.fullScreenAd.onDestroy();
        }
        this.interstitial = new MMAdFullScreenInterstitial(activity, requestParams.slotId);
        // onCreate runs on the fresh loader before load is called.
        this.interstitial.onCreate();
        // The config is created once; each load points it at the activity passed in.
        if (this.adConfig == null) {
            this.adConfig = new MMAdConfig();
            // Image and view are both 1080 wide and 1920 high, a 9:16 portrait shape.
            this.adConfig.imageHeight = 1920;
            this.adConfig.supportDeeplink = true;
            this.adConfig.imageWidth = 1080;
            this.adConfig.viewHeight = 1920;
            this.adConfig.viewWidth = 1080;
        }
        // Only the activity is set again on each load. Unlike the banner and template adapters,
        // there is no container here.
        this.adConfig.setInsertActivity(activity);
        this.interstitial.load(this.adConfig, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
            @Override
            public final void onFullScreenInterstitialAdLoadError(MMAdError error) {
                // The log message is built but never written out.
                StringCipher.decode("ce94ca");
                new StringBuilder().append(StringCipher.decode("c185c81ff4f64d90234393cf207262a4e0e9dd8cc9a644a2de")).append(error.errorMessage).append(StringCipher.decode("82c1ca1efef601d93917")).append(error.errorCode);
                // Only the code, as text, is reported. The message is not passed on.
                notifyError(String.valueOf(error.errorCode));
            }

            @Override
            public final void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd interstitialAd) {
                // The field is assigned before the null check. A null result clears the old
                // reference and is reported as an error.
                fullScreenAd = interstitialAd;
                if (fullScreenAd != null) {
                    // The interaction listener is attached before showAd below, so events from
                    // this show reach it.
                    fullScreenAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                        @Override
                        public final void onAdClicked(MMFullScreenInterstitialAd interstitialAd) {
                            notifyClicked();
                        }

                        @Override
                        public final void onAdClosed(MMFullScreenInterstitialAd interstitialAd) {
                        }

                        @Override
                        public final void onAdRenderFail(MMFullScreenInterstitialAd interstitialAd, int errorCode, String errorMessage) {
                            StringCipher.decode("eeb4ea");
                            new StringBuilder().append(StringCipher.decode("c498c51dccfa45d5250d8cc5336262aefcdec08c86b91be5819b1ae8f7b7604aed55")).append(errorCode).append(StringCipher.decode("8ecdcc03e8de52d76a10c0")).append(errorMessage);
                            notifyError(String.valueOf(errorCode));
                        }

                        @Override
                        public final void onAdShown(MMFullScreenInterstitialAd interstitialAd) {
                            // The interstitial passes true here, while the banner, reward and
                            // splash adapters pass false.
                            notifyShown(true);
                            // The shown time is written into the shared adContext JSON. This
                            // overwrites the value from any earlier show.
                            // A JSON failure is swallowed. The shown notification has already gone
                            // out, so only the SDK hand-off is skipped.
                            try {
                                // Store the time the ad was shown and hand the data to the SDK.
                                adContext.adJson.put(StringCipher.decode("ce84dd"), System.currentTimeMillis());
                                // The whole adContext.adJson object is handed over, including any
                                // keys put into it elsewhere, not only the time.
                                Guda.setOtherAdJsonObect(adContext.adJson, GudaAd.mClassLoader);
                            } catch (JSONException e) {
                            }
                        }

                        @Override
                        public final void onAdVideoComplete(MMFullScreenInterstitialAd interstitialAd) {
                        }

                        @Override
                        public final void onAdVideoSkipped(MMFullScreenInterstitialAd interstitialAd) {
                        }
                    });
                    // The ad is shown on the activity captured from load.
                    fullScreenAd.showAd(activity);
                } else {
                    // This is the same fixed message that every adapter here uses for a missing
                    // result.
                    notifyError(StringCipher.decode("cc828910feb353d53e5892c421"));
                }
            }
        });
    }
}
