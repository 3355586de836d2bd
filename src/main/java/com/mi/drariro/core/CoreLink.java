/*
 * Keeps one process-wide Application reference for the library. getApp returns the stored instance
 * or, when none is stored, finds the running Application through reflection on ActivityThread and
 * stores it with init. The ActivityThread object is looked up first through its static
 * sCurrentActivityThread field, then through its static currentActivityThread method, and
 * getApplication is then invoked on that object.
 */
package com.mi.drariro.core;

import android.annotation.SuppressLint;
import android.app.Application;

import java.lang.reflect.Field;

/**
 * 持有 Application 实例，未初始化时通过反射获取
 */
public class CoreLink {
    private static final String TAG = "CoreLink";
    private static Application sApp;

    public static Application getApp() {
        if (sApp != null) {
            return sApp;
        }
        // A reflection failure yields null, which init ignores, so sApp stays null and the check
        // below throws instead of returning null.
        init(getApplicationByReflect());
        if (sApp == null) {
            throw new NullPointerException("reflect failed.");
        }
        return sApp;
    }

    private static Application getApplicationByReflect() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = getActivityThread();
            // When no ActivityThread object was found, invoking this instance method on a null
            // target throws, and the catch turns that into null.
            Object app = activityThread.getMethod("getApplication").invoke(thread);
            if (app == null) {
                return null;
            }
            return (Application) app;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Object getActivityThread() {
        Object activityThread = getActivityThreadInActivityThreadStaticField();
        if (activityThread != null) {
            return activityThread;
        }
        activityThread = getActivityThreadInActivityThreadStaticMethod();
        if (activityThread != null) {
            return activityThread;
        }
        return null;
    }

    private static Object getActivityThreadInActivityThreadStaticField() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Field sCurrentActivityThreadField = activityThread.getDeclaredField("sCurrentActivityThread");
            sCurrentActivityThreadField.setAccessible(true);
            return sCurrentActivityThreadField.get(null);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Object getActivityThreadInActivityThreadStaticMethod() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return activityThread.getMethod("currentActivityThread").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null is ignored; any other app replaces the stored one, and an equal app only skips the
     * reassignment, so the latest non-null init wins.
     */
    public static void init(Application app) {
        if (app == null) {
            return;
        }
        if (sApp == null) {
            sApp = app;
        } else {
            if (sApp.equals(app)) {
                return;
            }
            sApp = app;
        }
    }
}
