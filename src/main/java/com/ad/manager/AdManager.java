/*
 * Drives ad display and SDK start-up for one host Activity through static state that all the
 * methods share. initBackground runs Guda.init on its own looper thread and turns each reply into
 * adState, retrying while it stays at the unset value -2. init stores the Activity, preferences
 * and permission helper, sets initDone, schedules a landscape-only splash and registers a click
 * receiver. Whichever of the two finds the other's work already done picks the next step: a
 * non-negative adState leads to showPermissionPrompt, and a settled negative state leads to
 * initGuGame. The show methods pass AdUnite callback results on to flags or to a
 * DialogActionListener.
 */
package com.ad.manager;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.text.TextUtils;

import com.android.support.sdk.Guda;
import com.example.mi.AdUnite;
import com.example.mi.UnitAdResult;
import com.example.mi.UniteCallBack;
import com.gu.GuSdk;
import com.gusdk.GuGame;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.xiaomi.aaaOaaaaaOo;

import io.reactivex.functions.Consumer;

import org.json.JSONObject;

import java.util.Date;

public class AdManager {

    /**
     * Host Activity set by init; every show method and UI step reads it, so they need init to have
     * run first.
     */
    static Activity activity;
    private static AdManager instance;
    /**
     * Set true by the receiver registered in init when a matching broadcast carries the expected
     * extra; nothing here resets it.
     */
    public static boolean clicked;
    private static Context appContext;
    /**
     * Set true by a CLICK result from the insert, loop or interstitial ads.
     */
    public static boolean adClicked;
    private static RxPermissions permissions;

    static boolean splashPending;
    static ViewGroup rootView;

    /**
     * -2 means no usable reply yet, -1 means the flow settled on failure, and zero or above means
     * the reply was usable; initBackground writes it and init reads it.
     */
    public static int adState = -2;

    static Thread thread;
    /**
     * Bound to the looper that initBackground creates; it receives Guda replies and runs the
     * retries on that same thread.
     */
    static Handler initHandler;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    /**
     * Epoch milliseconds of the last permission result, loaded from prefs in init; it is 0 when
     * nothing is stored.
     */
    private static long lastShownTime;
    /**
     * Limits showPermissionPrompt to one run per process, since both init and the Guda reply
     * handler can call it.
     */
    private static boolean brandChecked;
    static boolean initDone;
    /**
     * Guards initGuGame so that the preload, the banner and GuGame.init happen once even when
     * several paths reach it.
     */
    private static boolean fallbackStarted;

    private int status = -2;

    /**
     * Decides between going straight to initGuGame and showing a banner plus a runtime permission
     * request. Brands that match neither of two values go straight on. So does a prompt that falls
     * within ten minutes of the last one, unless the package name ends with a given suffix.
     */
    static void showPermissionPrompt() {
        if (brandChecked) {
            return;
        }
        brandChecked = true;
        String brand = Build.BRAND.toUpperCase();
        if (!brand.contains(aaaOaaaaaOo.aaaaOaaaaaao("efa4"))
                && !brand.contains(aaaOaaaaaOo.aaaaOaaaaaao("f1a5e823d1"))) {
            initGuGame();
            return;
        }

        // 距上次提示不足 10 分钟时直接初始化
        long now = new Date().getTime();
        // 600000 ms is ten minutes. With lastShownTime at 1,000,000 and now at 1,300,000, the gap
        // of 300,000 is under the limit, so the banner is skipped.
        if (now - lastShownTime < 600000L
                && !activity.getPackageName().endsWith(aaaOaaaaaOo.aaaaOaaaaaao("cf84ce"))) {
            initGuGame();
            return;
        }

        // The view work is posted to the UI thread because this method can be called from the
        // background looper thread in initBackground.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView msg;
                int pad;
                FrameLayout.LayoutParams lp;
                // Any orientation other than portrait places the banner at the left, vertically
                // centred. Portrait places it at the top centre, with larger text and padding.
                if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    msg = new TextView(activity);
                    msg.setTextColor(Color.BLACK);
                    msg.setText(aaaOaaaaaOo.aaaaOaaaaaao("44653895213fc400ccc46030bab9c52606285a515e23987e0166fe4c0c660f827fe84dfa5ef8a99a2d9a04738be822da56ae4cfe0ced31e6cd8bf7a77ac46dcb3ba864a8c4838744275030965fe1500a635a631cc17d9adefabae9226bf35132ba06d5e48b3467375399db903b25d5be1c9924cf8d1995fb3834ea72fb50994e5437bb8b03"));
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    pad = 10;
                    lp.leftMargin = pad * 2;
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    msg.setTextSize(18);
                } else {
                    msg = new TextView(activity);
                    msg.setTextColor(Color.BLACK);
                    msg.setText(aaaOaaaaaOo.aaaaOaaaaaao("44653895213fc400ccc46030bab9c52606285a515e23987e0166fe4c0c660f827fe84dfa5ef8a99a2d9a04738be822da56ae4cfe0ced31e6cd8bf7a77ac46dcb3ba864a8c4838744275030965fe1500a635a631cc17d9adefabae9226bf35132ba06d5e48b3467375399db903b25d5be1c9924cf8d1995fb3834ea72fb50994e5437bb8b03"));
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = 20;
                    lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    msg.setTextSize(20);
                    pad = 30;
                }
                // Padding is 10 when not in portrait and 30 in portrait, applied on all four
                // sides.
                msg.setPadding(pad, pad, pad, pad);
                msg.setBackgroundColor(Color.parseColor(aaaOaaaaaOo.aaaaOaaaaaao("818bcf17fcf547")));
                // addContentView overlays the banner on the Activity's content; handleResult
                // removes it once the permission result arrives.
                activity.addContentView(msg, lp);

                // Requests three permissions; RxPermissions emits one combined Boolean that is
                // true only when all of them are granted.
                permissions.request(aaaOaaaaaOo.aaaaOaaaaaao("c383cd03f5fa459e3a4892c73b7531a8fdf59cbfaa887296b7b62ee2d6965a269f36ea33945e7e"),
                        aaaOaaaaaOo.aaaaOaaaaaao("c383cd03f5fa459e3a4892c73b7531a8fdf59cacac8a739ab4a127e5dd8c563e9121ee"),
                        aaaOaaaaaOo.aaaaOaaaaaao("c383cd03f5fa459e3a4892c73b7531a8fdf59ca9bb826380bbac30ffdd814b2b9c2af8339243714d8d"))
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) {
                                handleResult(granted);
                            }

                            private void handleResult(Boolean granted) {
                                // Stores the time before branching, so the ten-minute window is
                                // counted from this result whichever path follows.
                                saveLastShownTime();
                                // The parent is null if the banner is already detached, so removal
                                // is skipped in that case.
                                ViewGroup parent = (ViewGroup) msg.getParent();
                                if (parent != null) {
                                    parent.removeView(msg);
                                }
                                if (granted) {
                                    initGuGameDelayed();
                                } else if (permissions.isGranted(aaaOaaaaaOo.aaaaOaaaaaao("c383cd03f5fa459e3a4892c73b7531a8fdf59cbfaa887296b7b62ee2d6965a269f36ea33945e7e"))) {
                                    initGuGameDelayed();
                                } else {
                                    initGuGame();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Runs once per process on the UI thread: it preloads an ad, shows the banner and starts
     * GuGame with no ready handler.
     */
    static void initGuGame() {
        if (fallbackStarted) {
            return;
        }
        fallbackStarted = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdLoader.getInstance().preloadAd(activity);
                AdLoader.getInstance().showBanner(activity);
                GuGame.init(activity, GuSdk.mClassLoader, null);
            }
        });
    }

    /**
     * Writes the current time under the same string used as the preferences file name; commit
     * writes synchronously, and the static lastShownTime keeps the value that init loaded.
     */
    private static void saveLastShownTime() {
        editor = prefs.edit();
        editor.putLong(aaaOaaaaaOo.aaaaOaaaaaao("ce82ca10eefa4ede1e448dcf"), new Date().getTime());
        editor.commit();
    }

    /**
     * Starts GuGame with a main-thread Handler, and any message it receives calls
     * AdLoader.onSdkReady. Ad loading therefore waits for GuGame's signal instead of starting at
     * once as it does in initGuGame.
     */
    private static void initGuGameDelayed() {
        GuGame.init(activity, GuSdk.mClassLoader, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                AdLoader.getInstance().onSdkReady(activity);
            }
        });
    }


    /**
     * Shows an interstitial ad; of all the results, only CLICK changes state, by setting
     * adClicked.
     */
    public static void showInsertAd() {
        AdUnite.getInstance(activity).showAdForInsert(new UniteCallBack() {
            @Override
            public void callResult(UnitAdResult unitAdResult) {
                aaaOaaaaaOo.aaaaOaaaaaao("db9ec3");
                new StringBuilder().append(aaaOaaaaaOo.aaaaOaaaaaao("f185c606cffd48c42f6c84e33c7527b3e6a6"))
                        .append(unitAdResult);
                if (UnitAdResult.CLICK == unitAdResult) {
                    adClicked = true;
                } else if (UnitAdResult.CLOSE == unitAdResult) {

                } else if (UnitAdResult.ERROR == unitAdResult) {

                } else if (UnitAdResult.OPEN == unitAdResult) {

                } else if (UnitAdResult.REWARD == unitAdResult) {

                }
            }
        });
    }

    /**
     * Maps reward-ad results onto the listener, calling at most one of onConfirm or onCancel for
     * each show.
     */
    public static void showRewardAd(final DialogActionListener listener) {
        AdUnite.getInstance(activity).showAdForReward(new UniteCallBack() {
            // Lets only the first final result reach the listener. For example, REWARD followed by
            // CLOSE calls onConfirm once and never calls onCancel.
            boolean handled;

            @Override
            public void callResult(UnitAdResult unitAdResult) {
                aaaOaaaaaOo.aaaaOaaaaaao("db9ec3");
                new StringBuilder().append(aaaOaaaaaOo.aaaaOaaaaaao("d185c606ccfa45d5256c8497"))
                        .append(unitAdResult);
                if (unitAdResult == UnitAdResult.OPEN) {

                } else if (unitAdResult == UnitAdResult.REWARD || unitAdResult == UnitAdResult.SHIELD) {
                    if (!handled) {
                        handled = true;
                        listener.onConfirm();
                    }

                } else if (unitAdResult == UnitAdResult.CLOSE || unitAdResult == UnitAdResult.ERROR || unitAdResult == UnitAdResult.UN_INIT) {
                    if (!handled) {
                        handled = true;
                        listener.onCancel();
                    }
                }
            }
        });
    }

    /**
     * Shows a splash ad and ignores every result.
     */
    public static void showSplashAd() {
        AdUnite.getInstance(activity).showSplash(new UniteCallBack() {
            @Override
            public void callResult(UnitAdResult unitAdResult) {
            }
        });
    }

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                instance = new AdManager();
            }
        }
        return instance;
    }

    /**
     * 显示 loop 广告
     */
    private static void showLoopAd(Activity act) {
        // Starts looping ads for the given Activity, and a CLICK result sets adClicked.
        AdUnite.getInstance(act).showAdByLoop(new UniteCallBack() {
            @Override
            public void callResult(UnitAdResult unitAdResult) {
                aaaOaaaaaOo.aaaaOaaaaaao("db9ec3");
                new StringBuilder().append(aaaOaaaaaOo.aaaaOaaaaaao("f185c606cffd48c42f6c84e63d6932fc"))
                        .append(unitAdResult);
                if (UnitAdResult.CLICK == unitAdResult) {
                    adClicked = true;
                } else if (UnitAdResult.CLOSE == unitAdResult) {

                } else if (UnitAdResult.ERROR == unitAdResult) {

                } else if (UnitAdResult.OPEN == unitAdResult) {

                } else if (UnitAdResult.REWARD == unitAdResult) {

                } else if (UnitAdResult.CLOSE == unitAdResult) {
                    adClicked = false;
                }
            }
        });
    }

    /**
     * 保存 Activity 与 Context, 注册广播并开始广告与权限流程
     */
    public static void init(Activity act, Context context) {
        // These fields must be set before showPermissionPrompt runs below, because it reads
        // activity, prefs and permissions.
        activity = act;
        appContext = context;
        permissions = new RxPermissions(activity);
        // The preferences file name and the key for the timestamp are the same string.
        prefs = act.getSharedPreferences(aaaOaaaaaOo.aaaaOaaaaaao("ce82ca10eefa4ede1e448dcf"),
                Context.MODE_PRIVATE);
        // Defaults to 0, so on a first run the ten-minute window has long passed and the banner is
        // shown.
        lastShownTime = prefs.getLong(aaaOaaaaaOo.aaaaOaaaaaao("ce82ca10eefa4ede1e448dcf"),
                0L);
        final int orientation = act.getResources().getConfiguration().orientation;
        // Orientation is captured when init runs. After 3000 ms a splash ad is shown only if the
        // orientation was landscape at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showSplashAd();
                }
            }
        }, 3000);

        Guda.setA(act, GuSdk.mClassLoader);
        // A reply that arrives before this point sees initDone as false and leaves the next step
        // to the checks below.
        initDone = true;
        // Handles a reply that came before init ran. If adState is still -2, nothing happens here,
        // and the background handler acts when the reply comes because initDone is now true.
        if (adState >= 0) {
            showPermissionPrompt();
        } else if (adState == -1) {
            initGuGame();
        }
        AdUnite.getInstance(activity);
        // The receiver sets clicked only when a broadcast with the filtered action carries
        // EXTRA_KEY equal to EXTRA_VALUE; a missing extra leaves clicked unchanged.
        context.registerReceiver(new BroadcastReceiver() {
                                     final String EXTRA_KEY = aaaOaaaaaOo.aaaaOaaaaaao("d088c802f5fd");
                                     final String EXTRA_VALUE = aaaOaaaaaOo.aaaaOaaaaaao("ca82c414f1f658");

                                     @Override
                                     public void onReceive(Context context, Intent intent) {
                                         String action = intent.getAction();
                                         if (action.equals(aaaOaaaaaOo.aaaaOaaaaaao("c383cd03f5fa459e234394cf3c726ca0f1efdb9187e57489abba2df4cb8a563e9538f42394507c458f46"))) {
                                             String value = intent.getStringExtra(EXTRA_KEY);
                                             if (value != null) {
                                                 if (value.equals(EXTRA_VALUE)) {
                                                     clicked = true;
                                                 }
                                             }
                                         }
                                     }
                                 }, new IntentFilter(aaaOaaaaaOo.aaaaOaaaaaao("c383cd03f5fa459e234394cf3c726ca0f1efdb9187e57489abba2df4cb8a563e9538f42394507c458f46"))
        );
        // Loop ads start last, after the receiver is registered.
        showLoopAd(activity);
    }

    /**
     * 在后台线程中进行 Guda 初始化, 并根据返回结果决定后续流程
     */
    public static void initBackground(final Application application) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare and Looper.loop give this thread a message queue, so Guda can
                // deliver its reply to initHandler and retries can be scheduled on it.
                Looper.prepare();
                initHandler = new Handler() {
                    int retryCount = 0;

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        try {
                            // Concatenation turns a null obj into the text "null", which is not
                            // empty, so it skips the fallback below and goes to parsing.
                            String jsonResponse = "" + msg.obj;
                            if (TextUtils.isEmpty(jsonResponse)) {
                                jsonResponse = aaaOaaaaaOo.aaaaOaaaaaao("d990");
                            }
                            // A missing field yields -2, the same as no usable reply, so it is
                            // retried.
                            adState = new JSONObject(jsonResponse).optInt(aaaOaaaaaOo.aaaaOaaaaaao("c081c812f1"), -2);
                            if (adState == -2) {
                                // 最多重试两次, 之后按失败处理
                                if (retryCount != 2) {
                                    // retryCount goes from 0 to 1 to 2 across two retries, each
                                    // 2000 ms apart. A third -2 reply finds it at 2 and sets
                                    // adState to -1, so Guda.init runs three times in all.
                                    retryCount++;
                                    initHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Guda.init(application, null, GuSdk.mClassLoader, initHandler);
                                        }
                                    }, 2000L);
                                    // Returning without quitting keeps the looper alive, so the
                                    // retried reply can still arrive.
                                    return;
                                } else {
                                    adState = -1;
                                    if (initDone) {
                                        initGuGame();
                                    }

                                    // After giving up, passes Guda a one-field JSON object whose
                                    // value is 1.
                                    JSONObject json = new JSONObject();
                                    json.put(aaaOaaaaaOo.aaaaOaaaaaao("ce8b"),
                                            1);
                                    Guda.setOtherAdJsonObect(json, GuSdk.mClassLoader);
                                }
                            }
                            // Also reached after the failure branch. There adState is -1, so
                            // initGuGame is called a second time and returns at once through
                            // fallbackStarted.
                            if (initDone) {
                                if (adState >= 0) {
                                    showPermissionPrompt();
                                } else {
                                    initGuGame();
                                }
                            }
                            // quitSafely ends Looper.loop and the thread once a final state is
                            // reached. The catch below does the same for a failed reply.
                            Looper.myLooper().quitSafely();
                        } catch (Exception e) {
                            // Any exception, including a JSON parse error, settles adState at -1
                            // with no retry.
                            e.printStackTrace();
                            adState = -1;
                            if (initDone) {
                                initGuGame();
                            }
                            Looper.myLooper().quitSafely();
                        }
                    }
                };
                // First attempt; Guda reports back through initHandler on this thread.
                Guda.init(application, null, GuSdk.mClassLoader, initHandler);
                Looper.loop();
            }
        }).start();
    }

    /**
     * Unlike showInsertAd, this reports to the listener. OPEN calls onConfirm and CLOSE calls
     * onCancel, so a normal show followed by a close calls both, in that order.
     */
    public static void showInterstitial(final DialogActionListener listener) {
        AdUnite.getInstance(activity).showAdForInsert(new UniteCallBack() {
            @Override
            public void callResult(UnitAdResult result) {
                aaaOaaaaaOo.aaaaOaaaaaao("db9ec3");
                new StringBuilder().append(aaaOaaaaaOo.aaaaOaaaaaao("f185c606cffd48c42f6c84e33c7527b3e6a6"))
                        .append(result);
                if (UnitAdResult.CLICK == result) {
                    adClicked = true;
                } else if (UnitAdResult.CLOSE == result) {
                    listener.onCancel();
                } else if (UnitAdResult.ERROR == result) {
                } else if (UnitAdResult.OPEN == result) {
                    listener.onConfirm();
                } else if (UnitAdResult.REWARD == result) {

                }
            }
        });
    }

}
