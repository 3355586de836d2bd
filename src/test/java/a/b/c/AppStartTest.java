/*
 * Checks that the launcher hands over to the game with ad setup done. It then checks that an
 * ImageView in the game's content is visible at first and gone after 6.5 seconds of main-looper
 * time.
 */
package a.b.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ad.manager.AdHelper;
import com.ad.manager.AdManager;
import com.gusdk.StartActivity;

import org.junit.Test;

public class AppStartTest extends GameTestBase {
    @Test
    public void launcherReachesTheGameWithInitDone() {
        StartActivity game = startGame();
        assertSame(game, AdHelper.activity);
        assertEquals(0, AdManager.adState);
        assertFalse(middleClass.getInstance().isBtHidden);
        ViewGroup content = game.findViewById(android.R.id.content);
        ImageView age = null;
        for (View v : ads(content)) {
            assertTrue(v.isShown());
        }
        // If several ImageViews are direct children, the last one is kept as age.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) {
                age = (ImageView) content.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, age.getVisibility());
        // Advances the main looper's clock, so posts delayed by up to 6.5 s run with no real wait.
        idle(6500);
        assertEquals(View.GONE, age.getVisibility());
    }
}
