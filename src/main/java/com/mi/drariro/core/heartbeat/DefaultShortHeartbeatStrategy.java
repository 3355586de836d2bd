/*
 * Implements the short-connection dead timer on the library looper. While the engine runs, each
 * resetDeadTimer call replaces any pending task with one that reports death after shortKeepAlive
 * milliseconds. Start and stop flip an AtomicBoolean with compareAndSet, so repeated calls do
 * nothing, and stop clears pending tasks.
 */
package com.mi.drariro.core.heartbeat;

import android.os.Handler;

import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.log.DrariRoLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * default short heartbeat strategy
 * <p>
 *
 */
public class DefaultShortHeartbeatStrategy extends BaseShortHeartbeatStrategy {
    private final static String TAG = "DefaultShortHeartbeatStrategy";
    private final AtomicBoolean mIsRunningState;
    private final Handler mHandler;

    public DefaultShortHeartbeatStrategy(int id, int shortKeepAlive) {
        super(id, shortKeepAlive);
        mIsRunningState = new AtomicBoolean(false);
        mHandler = new Handler(CoreUtils.getDrariRoLooper());
    }

    @Override
    public void resetDeadTimer() {
        if (!mIsRunningState.get()) {
            return;
        }
        DrariRoLog.get(getId()).i(TAG, "short connection timer reset.");
        // Clearing all Handler posts lets only the latest timer fire, so each reset pushes the
        // deadline back by the full span.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The state is checked again when the task fires, so a task that runs after stop
                // reports nothing.
                if (mIsRunningState.get()) {
                    notifyHeartbeatDead();
                }
            }
        }, shortKeepAlive);
    }

    @Override
    public void startHeartbeatEngine() {
        if (mIsRunningState.compareAndSet(false, true)) {
            DrariRoLog.get(getId()).i(TAG, "short connection start heartbeat engine.");
            // This arms the first timer; if no reset follows within shortKeepAlive ms, the
            // listener is told the connection is dead.
            resetDeadTimer();
        }
    }

    @Override
    public void stopHeartbeatEngine() {
        if (mIsRunningState.compareAndSet(true, false)) {
            DrariRoLog.get(getId()).i(TAG, "short connection stop heartbeat engine.");
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
