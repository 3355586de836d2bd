package a.b.c;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ad.manager.AdConfig;
import com.ad.manager.AdHelper;
import com.ad.manager.AdLoader;
import com.ad.manager.AdManager;
import com.ad.manager.BannerAdController;
import com.ad.manager.NetworkAlertManager;
import com.android.support.sdk.Guda;
import com.example.mi.AdUnite;
import com.gusdk.GuGame;
import com.gusdk.StartActivity;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the device does, for the app's tests. The app keeps its state in static
 * fields, which live as long as Robolectric's class loader, so each test puts them back as a
 * new process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Read at class load, before any test changes it, so newProcess can put it back.
     */
    private static final String DEFAULT_REPLY = Guda.reply;

    @Before
    public void waitForAdReply() throws InterruptedException {
        // The Application started AdManager.initBackground; its reply sets adState.
        for (int i = 0; i < 200 && AdManager.adState == -2; i++) {
            // Up to 200 × 10 ms = 2 s of real time. The reply comes from another thread, which the
            // main looper's clock does not move. After that the test goes on even if adState is
            // still -2.
            Thread.sleep(10);
        }
    }

    @After
    public void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{AdManager.class, AdHelper.class, AdLoader.class, AdConfig.class,
                BannerAdController.class, NetworkAlertManager.class, AdUnite.class, middleClass.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Static finals are skipped, as reflection cannot set them.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    // The (Object) cast keeps 0L boxed. Without it, int 0 and Long would promote
                    // to long, and unboxing the null would throw.
                    f.set(null, f.getType() == boolean.class ? false : f.getType() == int.class ? 0
                            : f.getType() == long.class ? (Object) 0L : null);
                }
            }
        }
        // Set after the loop, which has just made adState 0. -2 is the state that waits for the
        // reply.
        AdManager.adState = -2;
        // Puts back the test hooks: the reply, the fill, the load error and the paid flag.
        Guda.reply = DEFAULT_REPLY;
        GuGame.activity = null;
        MiMoNewSdk.fill = 1;
        MiMoNewSdk.loadError = null;
        MiCommplatform.setPaidForTest(false);
    }

    /** The launcher hands over to the game, which runs middleClass.init. */
    protected StartActivity startGame() {
        // The launcher intent, as the device's launcher sends it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        middleActivity launch = Robolectric.buildActivity(middleActivity.class, launcher).setup().get();
        // Robolectric starts no activity by itself. The intent middleActivity started is built
        // into StartActivity here.
        Intent next = shadowOf(launch).getNextStartedActivity();
        return Robolectric.buildActivity(StartActivity.class, next).setup().get();
    }

    protected static void idle(long ms) {
        // Moves only the main looper's clock and runs what falls due within it. Other threads'
        // loopers are not moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The placeholder ads on screen: each is a block with a close button. */
    protected static List<View> ads(View root) {
        List<View> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        // An ad is a Button whose parent has a click listener. The parent is what gets collected.
        if (view instanceof Button && view.getParent() instanceof View && ((View) view.getParent()).hasOnClickListeners()) {
            found.add((View) view.getParent());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Taps the ad's close (or skip) button. */
    protected static void close(View ad) {
        ((ViewGroup) ad).getChildAt(0).performClick();
    }
}
