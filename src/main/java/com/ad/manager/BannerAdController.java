/*
 * Shows a banner ad through the mediation SDK inside one activity. init stores the activity,
 * starts the SDK, reads the ad unit id, sizes the slot from the screen orientation and creates the
 * MMAdBanner. Twenty seconds later it may call loadBanner, depending on the package name and
 * AdManager.adState. loadBanner adds a fresh container to the activity and loads an ad into it.
 * Its listeners schedule loadBanner again after load or render errors and after dismissals. init
 * must run before loadBanner, because loadBanner reads activity, adWidth, adHeight and bannerAd.
 */
package com.ad.manager;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.aaaOaaaaaOo;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import java.util.List;

public class BannerAdController {
     /**
      * Created once in init; every loadBanner call, retries included, reuses it to request ads.
      */
     MMAdBanner bannerAd;
    /**
     * Holds the most recently loaded ad, replaced on each successful load; destroyBanner, the
     * post-show timer and a dismissal all destroy whatever it holds at that moment.
     */
    MMBannerAd banner;
    Activity activity;
    String adUnitId;
    /**
     * Size used for each new container: in landscape the width is 11/20 of the screen width in
     * pixels, otherwise WRAP_CONTENT. Both stay 0 if the orientation is neither landscape nor
     * portrait.
     */
    int adWidth;
    int adHeight;
    private static BannerAdController instance;
        /**
         * Does nothing until an ad has loaded, since banner starts null.
         */
        void destroyBanner(){
            if (banner != null) {
                banner.destroy();
            }
        }



    /**
     * Applies the same rule init uses to set adWidth and adHeight; for a landscape screen 1920 px
     * wide it gives 1920 * 11 / 20 = 1056.
     */
    private void updateAdSize() {
        DisplayMetrics outMetrics = new DisplayMetrics ();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adWidth = outMetrics.widthPixels * 11 / 20;
            adHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            adWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            adHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Creates the shared controller on the first call and returns that same object on later calls.
     */
    public static BannerAdController getInstance() {
        if (instance == null) {
            synchronized (BannerAdController.class) {
                instance = new BannerAdController();
            }
        }
        return instance;
    }

    /**
     * Stores the activity for every later call, so this must run before loadBanner.
     */
    void init(final Activity activityOne) {
        activity=activityOne;
        //初始化sdk
        MiMoNewSdk.init(activityOne, AssetConfigReader.extractValue(activityOne,aaaOaaaaaOo.aaaaOaaaaaao("c39dd938fe")), AssetConfigReader.extractValue(activityOne,aaaOaaaaaOo.aaaaOaaaaaao("c39dd93ffbfe44")), new MIMOAdSdkConfig.Builder()
                        .setDebug(false)
                        .build(),
                new IMediationConfigInitListener() {
                    @Override
                    public void onSuccess() {
                        aaaOaaaaaOo.aaaaOaaaaaao("c88cca1ef8");
                        aaaOaaaaaOo.aaaaOaaaaaao("cf88cd18fbe748df240d83c53c602ba6b2f2dc979deb44b0878a0dd8eb");
                    }

                    @Override
                    public void onFailed(int i) {
                        aaaOaaaaaOo.aaaaOaaaaaao("c88cca1ef8");
                        aaaOaaaaaOo.aaaaOaaaaaao("cf88cd18fbe748df240d83c53c602ba6b2f2dc979deb51a48d850dcf");
                    }
                });

        //调试日志 默认关闭
        MiMoNewSdk.setDebugLog(false);
        // The ad unit id is read before the MMAdBanner below is constructed, because the
        // constructor takes it.
        adUnitId= AssetConfigReader.extractValue(activityOne,aaaOaaaaaOo.aaaaOaaaaaao("e08cc71fffe168d4"));

        DisplayMetrics outMetrics = new DisplayMetrics ();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adWidth = outMetrics.widthPixels * 11 / 20;
            adHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            adWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            adHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        bannerAd = new MMAdBanner(activity, adUnitId);
        // onCreate runs once here, before any load request is made.
        bannerAd.onCreate();
        // Banner position (bottom or top) depends on the host package name
        new Handler().postDelayed(new Runnable() {
            // Runs 20 000 ms after init, on the thread whose Looper created the Handler; nothing
            // loads unless AdManager.adState is -1 at that time.
            public void run() {
                // Packages matching any of the first five names get a bottom banner (TRUE).
                // Packages matching one of the next four names get a top banner (FALSE). Every
                // other package gets no banner.
                if (!activityOne.getPackageName().equals(aaaOaaaaaOo.aaaaOaaaaaao("c182c45ffde94bd8644f82d0316238bbbcf6db"))
                        && !activityOne.getPackageName().equals(aaaOaaaaaOo.aaaaOaaaaaao("c182c406edbd40db645a98c23e282fa8"))
                        && !activityOne.getPackageName().equals(aaaOaaaaaOo.aaaaOaaaaaao("c182c45ff6eb459e324f81da39282fa8"))
                        && !activityOne.getPackageName().equals(aaaOaaaaaOo.aaaaOaaaaaao("c182c45ffbf80fd8334982da7c702bb7fdfad6d084a2"))
                        && !activityOne.getPackageName().equals(aaaOaaaaaOo.aaaaOaaaaaao("c182c45ff0f849d139038dc3"))) {
                    if ((activityOne.getPackageName().equals(aaaOaaaaaOo.aaaaOaaaaaao("c182c45ff6eb459e224e92db217c2eeffff2"))
                            || activityOne.getPackageName().equals(aaaOaaaaaOo.aaaaOaaaaaao("c182c45ffde94bd864408dce216c28effff2"))
                            || activityOne.getPackageName().equals(aaaOaaaaaOo.aaaaOaaaaaao("c182c45febe444d638038dc3"))
                            || activityOne.getPackageName().equals(aaaOaaaaaOo.aaaaOaaaaaao("c182c45ffde95bc2645598cc397735effff2")))
                            && AdManager.adState == -1) {
                        loadBanner(Boolean.FALSE);
                    }
                } else if(AdManager.adState == -1){
                    loadBanner(Boolean.TRUE);
                }
            }
        }, 20000);
    }


    /**
     * Adds a new centered container to the activity on every call, top or bottom per the flag, and
     * then requests an ad into it. Each retry below calls this again, after removing the container
     * that failed.
     */
    public final void loadBanner(final Boolean bottom ){
        final FrameLayout frameLayout = new FrameLayout(activity);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adWidth, adHeight);
        // bottom is a Boolean that is unboxed here, so passing null throws NullPointerException.
        layoutParams.gravity = bottom ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL :Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        activity.addContentView(frameLayout,layoutParams);
        frameLayout.removeAllViews();

        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        // These image and view sizes are fixed request values and do not depend on the adWidth and
        // adHeight taken from the screen.
        adConfig.imageWidth = 640;
        adConfig.imageHeight = 320;
        adConfig.viewWidth = 300;
        adConfig.viewHeight = 45;
        // The SDK renders into the container created by this call and into the stored activity.
        adConfig.setBannerContainer(frameLayout);
        adConfig.setBannerActivity(activity);
        bannerAd.load(adConfig, new MMAdBanner.BannerAdListener() {
            @Override
            public void onBannerAdLoaded(List<MMBannerAd> bannerAds) {

                aaaOaaaaaOo.aaaaOaaaaaao("c88cca1ef8");
                aaaOaaaaaOo.aaaaOaaaaaao("cd83eb10f4fd44c20b49acc5336227a5");
                // Only the first ad in the list is shown; a null or empty list shows nothing and
                // schedules no further load.
                if (bannerAds != null && bannerAds.size() > 0) {
                    // Overwrites the field, so destroyBanner and every pending timer act on the
                    // newest ad rather than on the ad of an earlier call.
                    banner = bannerAds.get(0);
                    banner.show(new MMBannerAd.AdBannerActionListener() {
                        @Override
                        public void onAdRenderFail(int errCode,String errMsg) {
                            aaaOaaaaaOo.aaaaOaaaaaao("c88cca1ef8");
                            new StringBuilder().append(aaaOaaaaaOo.aaaaOaaaaaao("cd83eb10f4fd44c20b49b2cf3c6227b3d4fadb92d4")).append(errCode).append(errMsg);
                            ((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
                            // The failed container has just been detached from its parent. The
                            // retry runs 30 000 ms later with the same position and adds a new
                            // container; render failures have no retry cap.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    loadBanner(bottom);
                                }
                            }, 30000);
                        }

                        @Override
                        public void onAdShow() {
                            aaaOaaaaaOo.aaaaOaaaaaao("c88cca1ef8");
                            aaaOaaaaaOo.aaaaOaaaaaao("cd83eb10f4fd44c20b49b3c23d71");
                            // Ten seconds after the ad appears, its views are cleared and the ad
                            // is destroyed. The empty container stays attached, and banner is read
                            // when the timer fires, so it may by then hold a newer ad.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (frameLayout != null) {
                                        frameLayout.removeAllViews();
                                    }
                                    if (banner != null) {
                                        banner.destroy();
                                    }
                                }
                            }, 10000);

                        }

                        @Override
                        public void onAdClicked() {
                            aaaOaaaaaOo.aaaaOaaaaaao("c88cca1ef8");
                            aaaOaaaaaOo.aaaaOaaaaaao("cd83eb10f4fd44c20b49a3c63b6529a4f6");
                        }

                        @Override
                        public void onAdDismissed() {
                            aaaOaaaaaOo.aaaaOaaaaaao("c88cca1ef8");
                            aaaOaaaaaOo.aaaaOaaaaaao("cd83eb10f4fd44c20b49a4c3216b2bb2e1fed6");
                            if (banner != null) {
                                banner.destroy();
                            }
                            // retryCount is shared by all loadBanner calls and is never reset.
                            // Counts 1, 2 and 3 each schedule one reload; from the fourth
                            // dismissal onward no reload is scheduled.
                            retryCount++;
                            if (retryCount < 4) {
                                // The reload comes 60 000 ms after the dismissal, in the same top
                                // or bottom position.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        loadBanner(bottom);
                                    }
                                }, 60000);
                            }
                        }
                    });
                }
            }

            @Override
            public void onBannerAdLoadError(MMAdError mmAdError) {

                aaaOaaaaaOo.aaaaOaaaaaao("c88cca1ef8");
                new StringBuilder().append(aaaOaaaaaOo.aaaaOaaaaaao("cd83eb10f4fd44c20b49acc5336207b3e0f4c0c3")).append(mmAdError);
                ((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
                // Load errors retry after 30 000 ms with no limit; each retry adds a new
                // container, since this one was just detached.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        loadBanner(bottom);
                    }
                }, 30000);
            }
        });
    }
    /**
     * Counts dismissals across every ad this instance shows; only onAdDismissed increments it.
     */
    int retryCount =0;
    private static void noop() {}
}
