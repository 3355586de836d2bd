/*
 * Schedules wake-up alarms through AlarmManager and passes each one to every registered listener.
 * start registers the one broadcast receiver on the current application when it first runs, and
 * again if the application has changed. It then sets an ELAPSED_REALTIME_WAKEUP alarm whose
 * PendingIntent carries the id both as request code and as an extra. When the broadcast arrives,
 * the receiver rebuilds the same PendingIntent and passes it to each listener with the current
 * elapsed time and the id. stop cancels by rebuilding the matching PendingIntent, so the id is the
 * only key.
 */
package com.mi.drariro.sdk.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Timers that wake the device, through AlarmManager. Each alarm has an id; when it goes off,
 * every listener hears it with the time it went off and the id as its request code.
 */
public final class DrariRoAlarmUtils {
    private static final String ACTION = "com.mi.drariro.sdk.ALARM";
    private static final String EXTRA_ID = "alarm_id";
    /**
     * A copy-on-write set lets the receiver loop over listeners while other threads add or remove
     * them, and it drops a listener added twice.
     */
    private static final Set<AlarmReceiveListener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * The application the receiver is on. It is read and written only inside ensureReceiver, under
     * the class lock.
     */
    private static Application registeredOn;

    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is -1 when the extra is missing, and listeners still hear that broadcast with
            // -1.
            int id = intent.getIntExtra(EXTRA_ID, -1);
            PendingIntent operation = pendingIntent(id);
            for (AlarmReceiveListener listener : LISTENERS) {
                // The time given is read when each listener is called, not taken from when the
                // alarm was scheduled.
                listener.onAlarm(SystemClock.elapsedRealtime(), id, operation);
            }
        }
    };

    private DrariRoAlarmUtils() {
    }

    /**
     * PendingIntents match on request code and intent, not extras, so the id as request code keeps
     * alarms apart. FLAG_UPDATE_CURRENT refreshes the extra, so start(7, 1000) twice leaves one
     * alarm.
     */
    private static PendingIntent pendingIntent(int id) {
        Application app = DrariRoApp.getApp();
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName()).putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(app, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static synchronized void ensureReceiver() {
        Application app = DrariRoApp.getApp();
        if (registeredOn != app) {
            IntentFilter filter = new IntentFilter(ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 a receiver registered at run time must state whether it is
                // exported; NOT_EXPORTED keeps other apps' broadcasts from reaching it.
                app.registerReceiver(RECEIVER, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(RECEIVER, filter);
            }
            registeredOn = app;
        }
    }

    /** Sets alarm id to go off after ms, replacing an earlier one of the same id. */
    public static void start(int id, int ms) {
        ensureReceiver();
        AlarmManager alarmManager = (AlarmManager) DrariRoApp.getApp().getSystemService(Context.ALARM_SERVICE);
        // With elapsed time at 100000 and ms 5000, the alarm is due at 105000. The system may
        // deliver set() alarms late.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ms, pendingIntent(id));
    }

    /**
     * No ensureReceiver here: a cancel needs only the matching PendingIntent.
     */
    public static void stop(int id) {
        AlarmManager alarmManager = (AlarmManager) DrariRoApp.getApp().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(id));
    }

    public static void registerAlarmReceiveListener(AlarmReceiveListener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void unregisterAlarmReceiveListener(AlarmReceiveListener listener) {
        LISTENERS.remove(listener);
    }

    public interface AlarmReceiveListener {
        void onAlarm(long triggerAtTime, int requestCode, PendingIntent operation);
    }
}
