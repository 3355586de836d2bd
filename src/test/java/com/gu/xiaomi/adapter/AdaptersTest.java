/*
 * Calls each AdUnite entry point and each Xiaomi adapter class inside a started game. It checks
 * the views they add, the UnitAdResult sequence sent to the callback, and what is written to
 * Guda.otherAdJson. MiMoNewSdk's static fill and loadError set up empty fills and load errors, and
 * GameTestBase resets both after each test.
 */
package com.gu.xiaomi.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.support.sdk.Guda;
import com.example.mi.AdUnite;
import com.example.mi.UnitAdResult;
import com.example.mi.UniteCallBack;
import com.gu.mobilead.GudaAdCallback;
import com.gusdk.StartActivity;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import a.b.c.GameTestBase;

/** Each adapter, run by the ad host as AdManager calls it. */
public class AdaptersTest extends GameTestBase {
    /**
     * Results are kept in callback order and compared as whole lists, so a missing or extra event
     * fails.
     */
    private final List<UnitAdResult> results = new ArrayList<>();
    private final UniteCallBack callBack = new UniteCallBack() {
        @Override
        public void callResult(UnitAdResult unitAdResult) {
            results.add(unitAdResult);
        }
    };
    private StartActivity game;
    private AdUnite host;
    private View content;

    @Before
    public void start() {
        game = startGame();
        // Lets the ads shown at startup appear first; the banner test relies on the banner already
        // on screen.
        idle(10);
        host = AdUnite.getInstance(game);
        content = game.findViewById(android.R.id.content);
    }

    private View lastAd() {
        List<View> ads = ads(content);
        return ads.get(ads.size() - 1);
    }

    @Test
    public void interstitialShowsAndClicks() throws Exception {
        host.showAdForInsert(callBack);
        idle(10);
        View ad = lastAd();
        ad.performClick();
        // A click writes its key to Guda.otherAdJson.
        assertTrue(Guda.otherAdJson.has("ce84dd"));
        close(ad);
        // Closing detaches the interstitial. No CLOSE result is expected here, unlike the reward
        // video.
        assertEquals(null, ad.getParent());
        assertEquals(List.of(UnitAdResult.OPEN, UnitAdResult.CLICK), results);
    }

    @Test
    public void rewardVideoRewardsThenCloses() throws Exception {
        host.showAdForReward(callBack);
        idle(10);
        View ad = lastAd();
        idle(MMRewardVideoAd.PLAY_MS);
        // After PLAY_MS the reward amount 5 is written under "reward".
        assertEquals(5, Guda.otherAdJson.getInt("reward"));
        close(ad);
        assertEquals(List.of(UnitAdResult.OPEN, UnitAdResult.REWARD, UnitAdResult.CLOSE), results);
    }

    @Test
    public void splashShowsClicksAndSkips() {
        host.showSplash(callBack);
        idle(10);
        View ad = lastAd();
        ViewGroup container = (ViewGroup) ad.getParent();
        ad.performClick();
        close(ad);
        // Skipping removes the splash, leaving its container empty.
        assertEquals(0, container.getChildCount());
        assertEquals(List.of(UnitAdResult.OPEN, UnitAdResult.CLICK), results);
    }

    @Test
    public void bannerDestroysThePreviousAdOnANewLoad() {
        // The banner from startup is already on screen before any call.
        View first = lastAd();
        ViewGroup container = (ViewGroup) first.getParent();
        host.showAdByLoop(callBack);
        idle(10);
        // A new banner load replaces the old view, so the container still holds one child, and a
        // different one.
        assertEquals(1, container.getChildCount());
        assertNotSame(first, container.getChildAt(0));
        container.getChildAt(0).performClick();
        assertEquals(List.of(UnitAdResult.OPEN, UnitAdResult.CLICK), results);
    }

    @Test
    public void laterLoadsShowInTheirOwnContainerOrActivity() {
        // Each adapter loads twice, and the second load goes to a new target. Banner and template
        // move to other containers, and the splash moves to another activity. Each second ad must
        // appear there.
        AdSettings.RequestParams params = new AdSettings.RequestParams();
        params.slotId = "later";
        GudaAdCallback quiet = (result, message) -> { };
        ViewGroup[] containers = new ViewGroup[4];
        for (int i = 0; i < containers.length; i++) {
            containers[i] = new FrameLayout(game);
            game.addContentView(containers[i], new FrameLayout.LayoutParams(-2, -2));
        }
        XiaomiBannerAd banner = new XiaomiBannerAd(new AdContext());
        AdContext context = new AdContext();
        // The template's context already names containers[3], while its first load goes to
        // containers[2]; the second load into containers[3] must leave exactly one child.
        context.adView = containers[3];
        XiaomiTemplateAd template = new XiaomiTemplateAd(context);
        XiaomiSplashAd splash = new XiaomiSplashAd(new AdContext());
        banner.load(game, containers[0], quiet, params);
        template.load(game, containers[2], quiet, params);
        splash.load(game, quiet, params);
        idle(10);
        // A second activity, so the splash's second load must appear in this activity's content.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        banner.load(game, containers[1], quiet, params);
        template.load(game, containers[3], quiet, params);
        splash.load(other, quiet, params);
        idle(10);
        assertEquals(1, containers[1].getChildCount());
        assertEquals(1, containers[3].getChildCount());
        assertEquals(1, ads(other.findViewById(android.R.id.content)).size());
    }

    @Test
    public void templateClickReleasesTheAdAndAnEmptyFillIsAnError() {
        host.showAdForBackGame(callBack);
        idle(10);
        View ad = lastAd();
        ViewGroup container = (ViewGroup) ad.getParent();
        ad.performClick();
        // Clicking the template ad removes it from its container.
        assertEquals(0, container.getChildCount());
        // With fill 0, the next load returns no ad, and that is reported as ERROR rather than
        // OPEN.
        MiMoNewSdk.fill = 0;
        host.showAdForBackGame(callBack);
        idle(10);
        assertEquals(List.of(UnitAdResult.OPEN, UnitAdResult.CLICK, UnitAdResult.ERROR), results);
    }

    @Test
    public void loadErrorsReachTheCaller() {
        // Each of the five entry points reports one ERROR, in call order, with no OPEN before it.
        MiMoNewSdk.loadError = new MMAdError(404, "no ad");
        host.showAdForInsert(callBack);
        host.showAdForReward(callBack);
        host.showSplash(callBack);
        host.showAdByLoop(callBack);
        host.showAdForBackGame(callBack);
        idle(10);
        assertEquals(List.of(UnitAdResult.ERROR, UnitAdResult.ERROR, UnitAdResult.ERROR, UnitAdResult.ERROR,
                UnitAdResult.ERROR), results);
    }
}
