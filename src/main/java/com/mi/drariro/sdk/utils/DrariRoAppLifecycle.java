/*
 * Counts the started activities of one application to tell whether it is in the foreground, and
 * notifies listeners only when that count crosses zero. DrariRoApp.init calls the package-private
 * init, which attaches the singleton as the application's activity callbacks, detaches it from any
 * earlier application and resets the count. Starts and stops change the count under the instance
 * lock, and listeners are called after the lock is released.
 */
package com.mi.drariro.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Whether the app is in the foreground: it is while one of its activities is started. Listeners
 * hear each move between foreground and background.
 */
public final class DrariRoAppLifecycle implements Application.ActivityLifecycleCallbacks {
    private static final DrariRoAppLifecycle INSTANCE = new DrariRoAppLifecycle();

    private final Set<OnAppStatusChangedListener> listeners = new CopyOnWriteArraySet<>();
    private Application application;
    private int started;

    public static DrariRoAppLifecycle get() {
        return INSTANCE;
    }

    synchronized void init(Application app) {
        if (application != app) {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(this);
            }
            application = app;
            // The count restarts at zero because activities started under the earlier application
            // will not report their stops here.
            started = 0;
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    public synchronized boolean isAppForeground() {
        return started > 0;
    }

    public void registerAppStatusChangedListener(OnAppStatusChangedListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void unregisterAppStatusChangedListener(OnAppStatusChangedListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private void move(int change) {
        boolean before;
        boolean after;
        synchronized (this) {
            before = started > 0;
            // The floor of 0 means a stop with no recorded start, such as an activity started
            // before init, cannot push the count negative: with a count of 1, two stops give 0.
            started = Math.max(0, started + change);
            after = started > 0;
        }
        // Only crossings notify: going from one started activity to two, as when the next activity
        // starts before the previous one stops, is silent.
        if (before != after) {
            for (OnAppStatusChangedListener listener : listeners) {
                // Called outside the lock, so a listener can call isAppForeground without
                // blocking.
                listener.onAppStatusChanged(after);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        move(1);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        move(-1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
