package com.android.support.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * Stand-in for the ad service SDK. {@link #init} answers its handler with the ad reply, which is
 * a setting of this stand-in ({@link #reply}, or the system property {@code guda.reply}), so
 * every outcome of the app's start can be run.
 */
public class Guda {
    public static String reply = System.getProperty("guda.reply", "{\"c081c812f1\":0}");
    public static Activity activity;
    public static JSONObject otherAdJson;

    public static void init(Application application, JSONObject config, ClassLoader loader, Handler handler) {
        handler.sendMessage(Message.obtain(handler, 0, reply));
    }

    public static void setA(Activity act, ClassLoader loader) {
        activity = act;
    }

    public static void setOtherAdJsonObect(JSONObject json, ClassLoader loader) {
        otherAdJson = json;
    }
}
