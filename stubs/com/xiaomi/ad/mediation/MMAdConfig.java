package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

/** Stand-in: an ad SDK load request's settings. */
public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    public int rewardCount;
    public String rewardName;
    public String userId;
    public int splashAdTimeOut;

    public ViewGroup bannerContainer;
    public ViewGroup splashContainer;
    public ViewGroup templateContainer;
    public Activity activity;

    public void setBannerContainer(ViewGroup container) {
        bannerContainer = container;
    }

    public void setBannerActivity(Activity act) {
        activity = act;
    }

    public void setInsertActivity(Activity act) {
        activity = act;
    }

    public void setRewardVideoActivity(Activity act) {
        activity = act;
    }

    public void setSplashActivity(Activity act) {
        activity = act;
    }

    public void setSplashContainer(ViewGroup container) {
        splashContainer = container;
    }

    public void setTemplateContainer(ViewGroup container) {
        templateContainer = container;
    }
}
