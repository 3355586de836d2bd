/*
 * Drives middleClass's ad, pay, lifecycle and exit calls inside a started game. It checks what the
 * user would meet: ad views added to the content, reward and pay callbacks, toasts, dialogs, and
 * AdManager's flags. Time limits are tested by moving the main looper with idle. The ad-reply
 * tests restart AdManager.initBackground with a chosen Guda.reply and wait for adState to settle,
 * because that reply is handled on a background looper.
 */
package a.b.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.ad.manager.AdConfig;
import com.ad.manager.AdManager;
import com.android.support.sdk.Guda;
import com.gusdk.GuGame;
import com.gusdk.StartActivity;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MiddleClassTest extends GameTestBase {
    /**
     * Keeps each ADreward value in call order, so a test checks both the values and how many times
     * the callback ran.
     */
    private final List<Boolean> results = new ArrayList<>();
    private final MiddleADCallBack adCallBack = new MiddleADCallBack() {
        @Override
        public void ADreward(boolean rewarded) {
            results.add(rewarded);
        }
    };

    @Test
    public void insertAdShowsOnceIn30SecondsAndRecordsAClick() {
        StartActivity game = startGame();
        View content = game.findViewById(android.R.id.content);
        // Ads already on screen at start are counted so that only new ones are compared.
        int shown = ads(content).size();
        middleClass.getInstance().InsertAD(true);
        idle(10);
        List<View> ads = ads(content);
        assertEquals(shown + 1, ads.size());
        // The new interstitial is the last ad found in view-tree order.
        View first = ads.get(ads.size() - 1);
        first.performClick();
        assertTrue(AdManager.adClicked);

        middleClass.getInstance().InsertAD(true);
        idle(10);
        // A second call within 30 seconds adds nothing: the same view still sits at index shown.
        assertSame(first, ads(content).get(shown));
        // After 30 s of looper time, the third call shows a new interstitial.
        idle(30000);
        middleClass.getInstance().InsertAD(true);
        idle(10);
        // The adapter destroys the earlier interstitial before it shows the next.
        assertEquals(shown + 1, ads(content).size());
        assertNotSame(first, ads(content).get(shown));
    }

    @Test
    public void rewardVideoConfirmsAfterTheRewardOnly() {
        StartActivity game = startGame();
        middleClass.getInstance().Video(false, adCallBack);
        idle(10);
        List<View> ads = ads(game.findViewById(android.R.id.content));
        // Playing the full PLAY_MS before closing earns the reward, so the callback gets true
        // once.
        idle(MMRewardVideoAd.PLAY_MS);
        close(ads.get(ads.size() - 1));
        assertEquals(List.of(true), results);
    }

    @Test
    public void rewardVideoClosedEarlyCancels() {
        StartActivity game = startGame();
        // With adState 1, Video(true) shows a reward video. In the next test the state is left as
        // the reply set it, and the same call is answered by an interstitial.
        AdManager.adState = 1;
        middleClass.getInstance().Video(true, adCallBack);
        idle(10);
        List<View> ads = ads(game.findViewById(android.R.id.content));
        // Closed before PLAY_MS has passed, so the callback gets false and a toast is shown.
        close(ads.get(ads.size() - 1));
        // Idling after the close checks that the playback timer adds no late reward.
        idle(MMRewardVideoAd.PLAY_MS);
        assertEquals(List.of(false), results);
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void videoWithoutRewardPriorityIsServedByAnInterstitial() {
        startGame();
        middleClass.getInstance().Video(true, adCallBack);
        idle(10);
        // The callback is answered with true within 10 ms, and no video is played.
        assertEquals(List.of(true), results);
    }

    @Test
    public void secondVideoWithin10SecondsIsRefused() {
        startGame();
        middleClass.getInstance().Video(false, adCallBack);
        // The second and third calls come within 10 s of the first. Each is refused with false,
        // but only one toast appears.
        middleClass.getInstance().Video(false, adCallBack);
        middleClass.getInstance().Video(false, adCallBack);
        assertEquals(List.of(false, false), results);
        assertEquals(1, ShadowToast.shownToastCount());
        // After 10 s a new call is no longer refused. The list stays empty because that video has
        // not finished.
        idle(10000);
        results.clear();
        middleClass.getInstance().Video(false, adCallBack);
        assertEquals(List.of(), results);
    }

    @Test
    public void payAnswersUnpaidUnlessTheTestPays() {
        startGame();
        final List<Boolean> paid = new ArrayList<>();
        MiddlePayCallBack callBack = new MiddlePayCallBack() {
            @Override
            public void PayResult(boolean success) {
                paid.add(success);
            }
        };
        middleClass.getInstance().Pay("gem", "gem_10", callBack);
        // An empty product id is refused, like an unpaid order. Only the call made after
        // setPaidForTest(true) succeeds.
        middleClass.getInstance().Pay("gem", "", callBack);
        MiCommplatform.setPaidForTest(true);
        middleClass.getInstance().Pay("gem", "gem_10", callBack);
        // Runs pay results posted to the main looper before the check.
        idle(0);
        assertEquals(List.of(false, false, true), paid);
    }

    @Test
    public void lifecycleReportsAndResumeAfterAClickShowsTheBackToGameAd() {
        StartActivity game = startGame();
        final List<String> events = new ArrayList<>();
        MiddleOnCallBack callBack = new MiddleOnCallBack() {
            @Override
            public void FiveOnSet(String str, boolean z) {
                events.add(str);
            }

            @Override
            public void ExitGame(boolean z) {
            }
        };
        View content = game.findViewById(android.R.id.content);
        int shown = ads(content).size();
        // With no ad clicked, this start, pause and resume add no ad.
        middleClass.getInstance().onStart(callBack);
        middleClass.getInstance().onPause(game, callBack);
        middleClass.getInstance().onResume(game, callBack);
        idle(10);
        assertEquals(shown, ads(content).size());

        // The ad service's click broadcast, as AdManager.init registered it.
        game.sendBroadcast(new Intent("c383cd03f5fa459e234394cf3c726ca0f1efdb9187e57489abba2df4cb8a563e9538f42394507c458f46")
                .putExtra("d088c802f5fd", "ca82c414f1f658"));
        // Delivers the broadcast to the receiver registered on the application.
        idle(0);
        assertTrue(AdManager.clicked);
        middleClass.getInstance().onResume(game, callBack);
        idle(10);
        // Resuming after a click shows one extra ad and clears both click flags.
        assertEquals(shown + 1, ads(content).size());
        assertFalse(AdManager.clicked || AdManager.adClicked);
        middleClass.getInstance().onDestroy(callBack);
        // Five events in call order: start, pause, the two resumes with the same text, and
        // destroy. The strings are compared as given.
        assertEquals(List.of("cd83fa05fbe155", "cd83f910efe044", "cd83fb14e9e64cd5", "cd83fb14e9e64cd5",
                "cd83ed14e9e753df33"), events);
    }

    @Test
    public void exitThroughThePlatformDialogEndsTheGameOnlyWhenConfirmed() {
        StartActivity game = startGame();
        // miExit sends the back press to the platform's exit dialog rather than the game's own
        // flow.
        AdConfig.getInstance().miExit = true;
        game.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button keeps the game running; only the positive button finishes it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(game.isFinishing());
        game.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(game.isFinishing());
    }

    @Test
    public void ownExitFlowEndsTheGameOnlyWhenConfirmed() {
        StartActivity game = startGame();
        game.onBackPressed();
        // The game's own exit dialog is shown through the main looper, so it must be idled before
        // it can be read.
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(game.isFinishing());
        game.onBackPressed();
        idle(0);
        // The second back press builds a new dialog rather than reshowing the first.
        assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(game.isFinishing());
    }

    @Test
    public void adReplyAfterInitRunsTheNextStep() throws Exception {
        // A reply without the key keeps retrying, and the game is started while those retries run.
        AdManager.adState = -2;
        Guda.reply = "{}";
        AdManager.initBackground(RuntimeEnvironment.getApplication());
        StartActivity game = startGame();
        // GuGame.activity stays unset until the reply succeeds; once the key arrives and adState
        // becomes 1, the next step sets it.
        assertNull(GuGame.activity);
        Guda.reply = "{\"c081c812f1\":1}";
        awaitAdState(1);
        idle(0);
        assertSame(game, GuGame.activity);
    }

    @Test
    public void adReplyWithoutTheKeyIsRetriedTwiceThenFails() throws Exception {
        AdManager.adState = -2;
        Guda.reply = "{}";
        long start = SystemClock.uptimeMillis();
        AdManager.initBackground(RuntimeEnvironment.getApplication());
        awaitAdState(-1);
        // A first try at 0 and retries at 2000 and 4000 mean at least 4000 ms pass. Uptime here is
        // Robolectric's clock, which awaitAdState moves.
        assertTrue(SystemClock.uptimeMillis() - start >= 4000);
        // A failed reply writes 1 under the given key in Guda.otherAdJson.
        assertEquals(1, Guda.otherAdJson.getInt("ce8b"));
        StartActivity game = startGame();
        // Even after a failed reply, starting the game sets GuGame.activity at once.
        assertSame(game, GuGame.activity);
    }

    @Test
    public void unreadableAdReplyFails() throws Exception {
        AdManager.adState = -2;
        Guda.reply = null;
        AdManager.initBackground(RuntimeEnvironment.getApplication());
        // waitForAdReply does not move the looper clock, so -1 must arrive with no timed retry
        // wait.
        waitForAdReply();
        assertEquals(-1, AdManager.adState);
    }

    @Test
    public void initRegistersTheNetworkAlert() {
        StartActivity game = startGame();
        boolean registered = false;
        // Searches every receiver registered at run time on the application for the given action.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered |= w.intentFilter.hasAction(
                    "c383cd03f5fa459e2448948431692cafbcd8fdb0a78e7491adbf21ffc18c4622913bec22");
        }
        assertTrue(registered);
    }

    /** The reply's retries wait on the background looper, whose clock the main looper moves. */
    private static void awaitAdState(int state) throws InterruptedException {
        // Waits for up to 300 rounds, about 3 s of real time and 30 s of looper time, so the
        // background retries can run.
        for (int i = 0; i < 300 && AdManager.adState != state; i++) {
            Thread.sleep(10);
            idle(100);
        }
        assertEquals(state, AdManager.adState);
    }
}
