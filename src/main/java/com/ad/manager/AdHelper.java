package com.ad.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;

/**
 * The game's entry into the ad and platform services: starts AdManager, the network alert and
 * the banner, and passes the game's ad, pay and exit calls on. ExitConfirmListener, ExitDialogTask
 * and InterstitialRewardTask are its exit and reward tasks.
 */
public class AdHelper {
    private static AdHelper instance;
    /**
     * Static and set only by init. pay, exitGame and ExitDialogTask read it, so init must run
     * first or they get null.
     */
    public static Activity activity;
    /**
     * Bound to the main looper, so tasks posted to it run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The first call creates the helper, and later calls return it without taking the lock.
     */
    public static AdHelper getInstance() {
        if (instance == null) {
            synchronized (AdHelper.class) {
                if (instance == null) {
                    instance = new AdHelper();
                }
            }
        }
        return instance;
    }

    public static void initBackground(Application application) {
        AdManager.initBackground(application);
    }

    public void init(Context context, Activity act, boolean z) {
        activity = act;
        AdManager.init(act, context);
        NetworkAlertManager.getInstance().register(act);
    }

    public static void showRewardAd(DialogActionListener listener) {
        AdManager.showRewardAd(listener);
    }

    public static void showInsert() {
        AdManager.showInsertAd();
    }

    public static void pay(String productCode, final PayListener listener) {
        MiCommplatform.getInstance().miUniPay(activity, productCode, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                // Any code other than success or failure goes to onError. The listener is called
                // on every outcome, so it must not be null.
                if (code == MiCommplatform.PAY_SUCCESS) {
                    listener.onSuccess();
                } else if (code == MiCommplatform.PAY_FAILURE) {
                    listener.onFailure();
                } else {
                    listener.onError();
                }
            }
        });
    }

    public static void destroy() {
        BannerAdController.getInstance().destroyBanner();
    }

    /** Ends the game once the player has confirmed the exit. */
    void exitGame() {
        activity.finish();
        // Killing the own process right after finish ends the game at once, and code after
        // exitGame does not run.
        Process.killProcess(Process.myPid());
    }
}
