package com.ad.manager;

import android.app.Activity;

import com.example.mi.AdUnite;

/** Prepares the ad host and starts the banner once the ad SDK may run. */
public class AdLoader {
    private static AdLoader instance;

    public static synchronized AdLoader getInstance() {
        if (instance == null) {
            instance = new AdLoader();
        }
        return instance;
    }

    public void preloadAd(Activity activity) {
        AdUnite.getInstance(activity);
    }

    /**
     * A banner that fails to start (its ids are read from the asset config) must not stop the
     * game, so the failure is only printed.
     */
    public void showBanner(Activity activity) {
        // Only runtime exceptions are caught, so an Error still reaches the caller.
        try {
            BannerAdController.getInstance().init(activity);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** The SDK reported ready: start what initGuGame starts. */
    public void onSdkReady(Activity activity) {
        // The ad host is prepared before the banner starts, and a banner failure leaves the
        // preload in place.
        preloadAd(activity);
        showBanner(activity);
    }
}
