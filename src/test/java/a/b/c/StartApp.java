package a.b.c;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ad.manager.AdManager;
import com.gusdk.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Starts the app as a device does, on Robolectric (the Android host): the manifest's Application,
 * then the launcher activity with the launcher intent, which hands over to the game. Prints what
 * happened. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launch = Robolectric.buildActivity(middleActivity.class, launcher).setup().get();
        // The launcher does not show the game itself. The intent it started is built into
        // StartActivity below.
        Intent next = shadowOf(launch).getNextStartedActivity();
        System.out.println("launcher finished: " + launch.isFinishing() + ", hands over to " + next.getComponent().getClassName());
        StartActivity game = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        // The ad reply and its retries, 2 s apart, run on the reply thread's own looper: move the
        // clock in small steps, with a little real time for that thread, until the reply settles.
        for (int step = 0; step < 200 && AdManager.adState == -2; step++) {
            // Up to 200 steps: 20 s of looper clock and about 2 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // A further 4 s lets timed work scheduled after the reply run before the screen is
        // printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        System.out.println("in front: " + game.getClass().getName() + ", last event: " + game.lastEvent);
        System.out.println("AdManager.adState after the ad reply: " + AdManager.adState);
        System.out.println("views added to the game's content:");
        print((ViewGroup) game.findViewById(android.R.id.content), "  ");
    }

    private static void print(ViewGroup group, String indent) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            System.out.println(indent + child.getClass().getSimpleName()
                    + (child instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) child).getText() + "\"" : "")
                    + (child.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            if (child instanceof ViewGroup) {
                // Nested groups are printed with a deeper indent.
                print((ViewGroup) child, indent + "  ");
            }
        }
    }
}
