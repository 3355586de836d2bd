package com.example.mi;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gu.mobilead.GudaAdCallback;
import com.gu.mobilead.GudaAdResult;
import com.gu.xiaomi.adapter.AdContext;
import com.gu.xiaomi.adapter.AdSettings;
import com.gu.xiaomi.adapter.XiaomiBannerAd;
import com.gu.xiaomi.adapter.XiaomiInterstitialAd;
import com.gu.xiaomi.adapter.XiaomiRewardVideoAd;
import com.gu.xiaomi.adapter.XiaomiSplashAd;
import com.gu.xiaomi.adapter.XiaomiTemplateAd;

import org.json.JSONObject;

/**
 * Stand-in for the unified ad service, which is the ad mediation host. It gives each placement to
 * this project's adapter, with an AdContext and RequestParams. It turns each GudaAdResult that
 * the adapter reports into the UnitAdResult its caller reads.
 */
public class AdUnite {
    private static AdUnite instance;

    private final Activity activity;
    private final AdContext adContext = new AdContext();
    private final XiaomiInterstitialAd insert = new XiaomiInterstitialAd(adContext);
    private final XiaomiRewardVideoAd reward = new XiaomiRewardVideoAd(adContext);
    private final XiaomiSplashAd splash = new XiaomiSplashAd(adContext);
    private final XiaomiBannerAd banner = new XiaomiBannerAd(adContext);
    private final XiaomiTemplateAd template = new XiaomiTemplateAd(adContext);
    private ViewGroup bannerContainer;

    private AdUnite(Activity activity) {
        this.activity = activity;
        adContext.adJson = new JSONObject();
    }

    /** One host per activity: a new activity gets a new host. */
    public static synchronized AdUnite getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new AdUnite(activity);
        }
        return instance;
    }

    public void showAdForInsert(UniteCallBack callBack) {
        insert.load(activity, forward(callBack), params("insert"));
    }

    public void showAdForReward(UniteCallBack callBack) {
        reward.load(activity, forward(callBack), params("reward"));
    }

    public void showSplash(UniteCallBack callBack) {
        splash.load(activity, forward(callBack), params("splash"));
    }

    public void showAdByLoop(UniteCallBack callBack) {
        if (bannerContainer == null) {
            bannerContainer = new FrameLayout(activity);
            activity.addContentView(bannerContainer, new FrameLayout.LayoutParams(-1, -2,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        banner.load(activity, bannerContainer, forward(callBack), params("loop"));
    }

    public void showAdForBackGame(UniteCallBack callBack) {
        if (adContext.adView == null) {
            adContext.adView = new FrameLayout(activity);
            activity.addContentView(adContext.adView, new FrameLayout.LayoutParams(-2, -2));
        }
        template.load(activity, (ViewGroup) adContext.adView, forward(callBack), params("back"));
    }

    private static AdSettings.RequestParams params(String slotId) {
        AdSettings.RequestParams params = new AdSettings.RequestParams();
        params.slotId = slotId;
        return params;
    }

    private static GudaAdCallback forward(final UniteCallBack callBack) {
        return new GudaAdCallback() {
            @Override
            public void result(GudaAdResult result, String message) {
                callBack.callResult(result == GudaAdResult.SHOW
                        ? UnitAdResult.OPEN : UnitAdResult.valueOf(result.name()));
            }
        };
    }
}
