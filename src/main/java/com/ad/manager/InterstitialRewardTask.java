package com.ad.manager;

/** Serves a reward request with an interstitial, posted on the helper's handler. */
public class InterstitialRewardTask implements Runnable {
    private final AdHelper helper;
    private final DialogActionListener listener;

    public InterstitialRewardTask(AdHelper helper, DialogActionListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The reward request's listener is handed to the interstitial, which answers it instead of
        // a reward ad.
        AdManager.showInterstitial(listener);
    }
}
