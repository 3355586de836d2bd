/*
 * Runs a long link's heartbeat on a handler on the DrariRo looper. startHeartbeatEngine resets the
 * state and posts a beat. Each beat sends the protocol's heartbeat data with a 10 s timeout, and
 * the reply goes to answered or missed, which adjust interval and schedule the next beat. misses,
 * beatCall and the interval updates are changed under this object's lock, and stopHeartbeatEngine
 * cancels both the pending beat and the call in flight.
 */
package com.mi.drariro.sdk.channel;

import android.os.Handler;

import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.IHeartbeatProtocol;
import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkCallback;
import com.mi.drariro.core.Request;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.connection.IRequestData;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.exception.ErrorCode;
import com.mi.drariro.core.exception.HeartbeatException;
import com.mi.drariro.core.heartbeat.BaseHeartbeatStrategy;
import com.mi.drariro.core.heartbeat.OnHeartbeatDeadListener;
import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.utils.DrariRoAppLifecycle;

/**
 * A long link's heartbeat whose interval adapts: it starts at the initial interval, grows by the
 * increase step after each answered beat up to the maximum, and shrinks by the decrease step
 * (not below the initial interval) after a missed one. Two misses in a row mean the link is dead.
 * In the background, without background activity, beats are skipped. Intervals of 0 or less
 * take the defaults. All in milliseconds.
 */
public class AdaptiveHeartbeatStrategy extends BaseHeartbeatStrategy {
    static final int DEFAULT_INIT = 60_000;
    static final int DEFAULT_MAX = 240_000;
    static final int DEFAULT_STEP = 30_000;
    private static final int BEAT_TIMEOUT = 10_000;
    private static final int MAX_MISSES = 2;
    private static final String TAG = "AdaptiveHeartbeat";

    private final boolean backgroundActivity;
    private final Handler handler = new Handler(CoreUtils.getDrariRoLooper());
    /**
     * Setters can run on any thread. initInterval counts at the next start and as the floor in
     * missed; the other values count at the next reply.
     */
    private volatile int initInterval;
    private volatile int maxInterval;
    private volatile int increaseInterval;
    private volatile int decreaseInterval;
    private volatile int interval;
    private volatile boolean running;
    private int misses;
    private LinkCall beatCall;

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            beat();
        }
    };

    public AdaptiveHeartbeatStrategy(CoreLinkClient client, IHeartbeatProtocol protocol, OnHeartbeatDeadListener deadListener,
                                     boolean backgroundActivity) {
        super(client, protocol, deadListener);
        this.backgroundActivity = backgroundActivity;
    }

    public void setInitInterval(int value) {
        initInterval = value;
    }

    public void setMaxInterval(int value) {
        maxInterval = value;
    }

    public void setIncreaseInterval(int value) {
        increaseInterval = value;
    }

    public void setDecreaseInterval(int value) {
        decreaseInterval = value;
    }

    /**
     * Zero or negative falls back, so setInitInterval(0) gives 60 000 ms.
     */
    private static int orDefault(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    public int getInterval() {
        return interval;
    }

    @Override
    public synchronized void startHeartbeatEngine() {
        // Stopping first drops any pending beat and cancels the call in flight before misses and
        // interval are reset.
        stopHeartbeatEngine();
        running = true;
        misses = 0;
        interval = orDefault(initInterval, DEFAULT_INIT);
        handler.post(beat);
    }

    @Override
    public synchronized void stopHeartbeatEngine() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (beatCall != null) {
            beatCall.cancel();
            beatCall = null;
        }
    }

    /**
     * Posts an extra beat now; the reply's schedule replaces any delayed beat that is still
     * waiting.
     */
    @Override
    public void heartbeat() {
        if (canHeartbeat()) {
            handler.post(beat);
        }
    }

    /**
     * Removing before posting keeps at most one delayed beat, and the running check stops a late
     * reply from restarting a stopped engine.
     */
    private synchronized void schedule() {
        if (running) {
            handler.removeCallbacks(beat);
            handler.postDelayed(beat, interval);
        }
    }

    private void beat() {
        if (!canHeartbeat()) {
            return;
        }
        // In the background the beat is only put off; interval and misses stay as they are.
        if (!backgroundActivity && !DrariRoAppLifecycle.get().isAppForeground()) {
            schedule();
            return;
        }
        IRequestData data = mHeartBeatProtocol == null ? null : mHeartBeatProtocol.getHeartbeatData(mCoreLinkClient);
        // With no heartbeat data the link is reported dead at once and the engine stops.
        if (data == null) {
            notifyHeartbeatDead(new HeartbeatException(ErrorCode.HEARTBEAT_ERROR, "no heartbeat data"));
            stopHeartbeatEngine();
            return;
        }
        LinkCall call = mCoreLinkClient.newCall(new Request.Builder().setRequestData(data).setTimeout(BEAT_TIMEOUT).build(), true);
        synchronized (this) {
            beatCall = call;
        }
        call.enqueue(new LinkCallback() {
            @Override
            public void onFailure(LinkCall c, CoreException e) {
                missed();
            }

            @Override
            public void onResponse(LinkCall c, Response response) {
                // A reply the protocol does not accept counts as a miss.
                if (mHeartBeatProtocol.getHeartResponse(mCoreLinkClient, response)) {
                    answered();
                } else {
                    missed();
                }
            }
        });
    }

    private void answered() {
        synchronized (this) {
            misses = 0;
            // With the defaults, answered beats take 60 000 to 90 000, then 120 000, and so on up
            // to 240 000.
            interval = Math.min(interval + orDefault(increaseInterval, DEFAULT_STEP), orDefault(maxInterval, DEFAULT_MAX));
        }
        schedule();
    }

    private void missed() {
        boolean dead;
        synchronized (this) {
            // Failures of a call that stopHeartbeatEngine canceled come back after stop and are
            // ignored here.
            if (!running) {
                return;
            }
            // An answered beat resets misses, so only two misses in a row are fatal; for example,
            // 120 000 drops to 90 000 after a miss, but it never falls below the initial interval.
            dead = ++misses >= MAX_MISSES;
            interval = Math.max(interval - orDefault(decreaseInterval, DEFAULT_STEP), orDefault(initInterval, DEFAULT_INIT));
        }
        DrariRoLog.get(getId()).w(TAG, "heartbeat missed, dead:%b", dead);
        if (dead) {
            // Stopping before notifying means a listener that restarts the engine is not undone
            // afterwards.
            stopHeartbeatEngine();
            notifyHeartbeatDead(new HeartbeatException(ErrorCode.HEARTBEAT_ERROR, "heartbeat missed"));
        } else {
            schedule();
        }
    }
}
