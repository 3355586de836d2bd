package com.gusdk;

import android.app.Activity;
import android.os.Handler;

/** Stand-in for the ad service SDK's game start: messages its handler once it is ready. */
public class GuGame {
    public static Activity activity;

    public static void init(Activity act, ClassLoader loader, Handler handler) {
        activity = act;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }
}
