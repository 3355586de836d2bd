/*
 * Singleton facade that routes the game's ad, video-reward, payment, lifecycle and exit calls to
 * AdHelper and AdManager, and reports outcomes through the Middle callback interfaces. init stores
 * the activity and context in static fields used by later calls, so it must run first. Ad calls
 * are throttled by busy flags that main-looper handlers clear after a fixed delay. onResume
 * consumes AdManager's click flags to decide on a return-to-game ad.
 */
package a.b.c;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.ad.manager.AdConfig;
import com.ad.manager.AdHelper;
import com.ad.manager.AdManager;
import com.ad.manager.DialogActionListener;
import com.ad.manager.ExitConfirmListener;
import com.ad.manager.ExitDialogTask;
import com.ad.manager.InterstitialRewardTask;
import com.ad.manager.PayListener;
import com.example.mi.AdUnite;
import com.example.mi.UnitAdResult;
import com.example.mi.UniteCallBack;
import com.xiaomi.R;
import com.xiaomi.aaaOaaaaaOo;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

public class middleClass {
	int adCount = 0;

	private static middleClass instance;
	private static Context appContext;
	private static Activity activity;

	/**
	 * Shared by InsertAD and showRewardAd, so either one blocks the other for 30 s.
	 */
	private boolean insertBusy = false;
	private Handler insertHandler = new Handler(Looper.getMainLooper());

	/**
	 * videoBusy throttles Video for 10 s; videoNotified limits the busy toast to one per window
	 * and is reset when a new video starts.
	 */
	boolean videoBusy = false;
	boolean videoNotified = false;
	private Handler videoHandler = new Handler(Looper.getMainLooper());

	/**
	 * Starts true and is cleared when AdManager.adState is non-negative; no code here sets it back
	 * to true.
	 */
	public boolean isBtHidden = true;
	
	private static void clearAds() {
	}

	private boolean checkBtVisible() {
		if (AdManager.adState >= 0) {
			isBtHidden = false;
		}
		return false;
	}

	/**
	 * Confirm maps to ADreward(true) and cancel to ADreward(false); a call while insertBusy is set
	 * returns without ever invoking the callback.
	 */
	private void showRewardAd(final MiddleADCallBack middleADCallBack) {
		if (!insertBusy) {
			insertBusy = true;
			AdHelper.getInstance();
			AdHelper.showRewardAd(new DialogActionListener() {

				@Override
				public final void onCancel() {
					middleADCallBack.ADreward(false);
				}

				@Override
				public final void onConfirm() {
					middleADCallBack.ADreward(true);
				}
			});
			// The lock is released by a timer, not on ad close, so the 30 s window is fixed
			// whatever the ad does.
			insertHandler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					insertBusy = false;
				}
			}, 30000L);
		}
	}

	private static void sendFiveOnSet(MiddleOnCallBack middleOnCallBack) {
		middleOnCallBack.FiveOnSet(aaaOaaaaaOo.aaaaOaaaaaao("cd83fa05f5e3"), true);
	}

	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static middleClass getInstance() {
		if (instance == null) {
			synchronized (middleClass.class) {
				instance = new middleClass();
			}
		}
		return instance;
	}

	/**
	 * z is not read. Example: a call at t=0 shows an interstitial, a call at t=10 s does nothing,
	 * and a call at t=31 s shows again.
	 */
	public void InsertAD(boolean z) {
		if (!insertBusy) {
			insertBusy = true;
			AdHelper.getInstance();
			AdHelper.showInsert();
			insertHandler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					insertBusy = false;
				}
			}, 30000L);
		}
	}

	/**
	 * Only productCode reaches AdHelper.pay; onError and onFailure both report false, so the
	 * caller cannot tell them apart.
	 */
	public void Pay(String s, String productCode, final MiddlePayCallBack middlePayCallBack) {
		AdHelper.getInstance();
		AdHelper.pay(productCode, new PayListener() {
			@Override
			public final void onError() {
				middlePayCallBack.PayResult(false);
			}

			@Override
			public final void onFailure() {
				middlePayCallBack.PayResult(false);
			}

			@Override
			public final void onSuccess() {
				middlePayCallBack.PayResult(true);
			}
		});
	}

	public void Video(boolean z, final MiddleADCallBack middleADCallBack) {
		// Example: t=0 runs an ad, t=3 s toasts and reports false, t=5 s reports false with no
		// toast, t=11 s runs a new ad.
		if (!videoBusy) {
			videoBusy = true;
			videoNotified = false;

			AdHelper helper = AdHelper.getInstance();
			DialogActionListener listener = new DialogActionListener() {

				@Override
				public final void onCancel() {
					middleADCallBack.ADreward(false);
					// The toasts use the static activity set by init.
					Toast.makeText(activity, aaaOaaaaaOo.aaaaOaaaaaao("44772b970d33c409f5c87120bdbace242b24576f6323b9720166fe4e3c62edde75"), Toast.LENGTH_SHORT).show();
				}

				@Override
				public final void onConfirm() {
					middleADCallBack.ADreward(true);
					Toast.makeText(activity, aaaOaaaaaOo.aaaaOaaaaaao("4a4a2b960618c41ec6cb683abdbace241d0a546a572e92530163d9"), Toast.LENGTH_SHORT).show();
				}
			};
			// When z is false or adState is 1, AdManager shows the reward ad directly; otherwise
			// an InterstitialRewardTask is posted to the helper's handler.
			if (AdManager.adState == 1 || !z) {
				AdManager.showRewardAd(listener);
			} else {
				helper.handler.post(new InterstitialRewardTask(helper, listener));
			}
			videoHandler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					videoBusy = false;
				}
			}, 10000L);
			// Returning here keeps the busy-path ADreward(false) below from also firing.
			return;
		}
		if (!videoNotified) {
			Toast.makeText(activity, aaaOaaaaaOo.aaaaOaaaaaao("44772b970d33c409f5c87120bdbace293d2c83ce0e6ca52074678d2d153baaff"), Toast.LENGTH_SHORT).show();
			videoNotified = true;
		}
		middleADCallBack.ADreward(false);
	}

	/**
	 * Overlays the age drawable at the bottom right, 130x130 px with 20 px margins, and hides it
	 * after 6.5 s.
	 */
	public void addAgeView(Activity activity) {
		final ImageView imageView = new ImageView(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		imageView.setImageResource(R.drawable.age);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		params.bottomMargin = 20;
		params.rightMargin = 20;
		params.height = 130;
		params.width = 130;
		activity.addContentView(imageView, params);
		// Handler() binds to the calling thread's looper, so this method needs a looper thread
		// such as the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public final void run() {
				imageView.setVisibility(View.GONE);
			}
		}, 6500L);
	}

	public void init(Application application, MiddleApplcaitonCallBack middleApplcaitonCallBack) {
	}

	/**
	 * z is forwarded to AdHelper.init; z2 is not read.
	 */
	public void init(Context context, Activity activity, boolean z, boolean z2) {
		middleClass.activity = activity;
		middleClass.appContext = context;

		AdHelper.getInstance().init(middleClass.appContext, middleClass.activity, z);

		addAgeView(activity);

		if (AdManager.adState >= 0) {
			isBtHidden = false;
		}

	}

	public void onActivityResult(int i, int i2, Intent intent) {
	}

	/**
	 * AdHelper is torn down before the destroy tag is reported to the callback.
	 */
	public void onDestroy(MiddleOnCallBack middleOnCallBack) {
		AdHelper.getInstance();
		AdHelper.destroy();

		middleOnCallBack.FiveOnSet(aaaOaaaaaOo.aaaaOaaaaaao("cd83ed14e9e753df33"), true);
	}

	public void onPause(Activity activity, MiddleOnCallBack middleOnCallBack) {
		AdHelper.getInstance();
		// Decodes the same constants as SdkReporter.sendPauseEvent and discards the results.
		aaaOaaaaaOo.aaaaOaaaaaao("ce84c708");
		aaaOaaaaaOo.aaaaOaaaaaao("f7a0cc1ffdcc72f4010dafc4026737b2f7");

		middleOnCallBack.FiveOnSet(aaaOaaaaaOo.aaaaOaaaaaao("cd83f910efe044"), true);
	}

	public void onResume(Activity activity, MiddleOnCallBack middleOnCallBack) {
		AdHelper.getInstance();
		aaaOaaaaaOo.aaaaOaaaaaao("ce84c708");
		aaaOaaaaaOo.aaaaOaaaaaao("f7a0cc1ffdcc72f4010dafc4006331b4fffe");

		middleOnCallBack.FiveOnSet(aaaOaaaaaOo.aaaaOaaaaaao("cd83fb14e9e64cd5"), true);

		// If either click flag is set, a return-to-game ad is requested. Both flags are cleared
		// afterwards in every case, so each click yields at most one such request.
		if (AdManager.adClicked || AdManager.clicked) {
			AdUnite.getInstance(activity).showAdForBackGame(new UniteCallBack() {
				@Override
				public final void callResult(UnitAdResult unitAdResult) {
				}
			});
		}
		AdManager.adClicked = false;
		AdManager.clicked = false;
	}

	public void onStart(MiddleOnCallBack middleOnCallBack) {
		middleOnCallBack.FiveOnSet(aaaOaaaaaOo.aaaaOaaaaaao("cd83fa05fbe155"), true);
	}

	public void otherExit(MiddleOnCallBack middleOnCallBack) {
		// middleOnCallBack is not called here. Both paths use AdHelper.activity, not this class's
		// static activity.
		AdHelper helper = AdHelper.getInstance();
		// Use the Mi exit dialog when enabled, otherwise the helper's own exit flow
		if (AdConfig.getInstance().miExit) {
			MiCommplatform.getInstance().miAppExit(AdHelper.activity, new ExitConfirmListener(helper));
			return;
		}
		AdHelper.activity.runOnUiThread(new ExitDialogTask(helper));
	}
}
