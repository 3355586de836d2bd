/*
 * Launcher trampoline: when this is the task root and was started with an action, it opens
 * com.gusdk.StartActivity, loaded by name, and finishes. A non-root instance finishes at once.
 */
package a.b.c;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class middleActivity extends Activity {
	boolean firstLaunch = true;

	private void launchGame() {
		try {
			startActivity(new Intent(this, Class.forName("com.gusdk.StartActivity")));
			// Finish runs only after startActivity succeeds; on ClassNotFoundException this
			// activity stays open.
			finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A non-root instance sits on top of an existing task, and finishing here avoids a second
		// launch inside it.
		if (!isTaskRoot()) {
			finish();
			return;
		}
		if (getIntent().getAction() != null && firstLaunch) {
			launchGame();
			firstLaunch = false;
		}
	}
}
