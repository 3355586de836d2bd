/*
 * Drives automatic reconnection for one CoreLinkClient. retryConnect posts a single reconnect task
 * on a Handler bound to the DrariRo looper. When the task runs, it checks the client again, counts
 * the attempt, calls connect(false) and lengthens the delay for the next retry. releaseRetry
 * cancels pending tasks and clears the counter. The mCacheTask flag lets a later retryConnect(…,
 * true) go ahead only after an earlier call recorded that the client still wanted to reconnect.
 */
package com.mi.drariro.core;

import android.os.Handler;

import com.mi.drariro.core.bean.NetState;
import com.mi.drariro.core.net.CoreNetStateManager;
import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.log.DrariRoLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Schedules reconnect attempts on the DrariRo looper with a delay growing by 1000 ms per attempt,
 * capped at 5000 ms.
 */
public class CoreRetryConnectManager {
    private static final String TAG = "CoreRetryConnectManager";

    private static final int RETRY_CONNECT_DURATION = 1000;
    private static final int RETRY_CONNECT_DURATION_MAX = 5000;

    private final CoreLinkClient mCoreLinkClient;
    private final Handler mHandler;

    private volatile int mRetryConnectDuration = RETRY_CONNECT_DURATION;
    /**
     * Set by retryConnect from needCacheTask, which ignores network state, so it can stay true
     * while the network is down and let a cached retry resume later.
     */
    private volatile boolean mCacheTask = false;

    private final AtomicInteger mRetryConnectCount = new AtomicInteger(0);

    public CoreRetryConnectManager(CoreLinkClient coreLinkClient) {
        this.mCoreLinkClient = coreLinkClient;
        mHandler = new Handler(CoreUtils.getDrariRoLooper());
    }

    public int getId() {
        return mCoreLinkClient.mId;
    }

    public int getRetryConnectCount() {
        return mRetryConnectCount.get();
    }

    public void resetRetryConnectCount() {
        mRetryConnectCount.getAndSet(0);
    }

    public void releaseRetry(boolean resetDuration) {
        // Passing null removes every callback and message on this handler, including a pending
        // reconnect task.
        mHandler.removeCallbacksAndMessages(null);
        resetRetryConnectCount();
        synchronized (this) {
            mCacheTask = false;
            if (resetDuration) {
                mRetryConnectDuration = RETRY_CONNECT_DURATION;
            }
        }
    }

    private final Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Conditions are read again here because connection and network state may change
            // during the delay.
            final int state = mCoreLinkClient.getCurrentState();
            // 仅在状态 4 或 5 时重连
            if (canRetry() && (state == 4 || state == 5)) {
                // Counted before the attempt, whose failure asks at once whether to retry again.
                mRetryConnectCount.incrementAndGet();
                mCoreLinkClient.connect(false);
                // 重试持续时间持续增长，直到最大值
                synchronized (CoreRetryConnectManager.this) {
                    // Starting at 1000 ms, successive attempts leave 2000, 3000, 4000, then 5000
                    // ms, which stays at 5000 once the cap is hit.
                    mRetryConnectDuration += RETRY_CONNECT_DURATION;
                    if (mRetryConnectDuration > RETRY_CONNECT_DURATION_MAX) {
                        mRetryConnectDuration = RETRY_CONNECT_DURATION_MAX;
                    }
                }
            }
        }
    };

    /**
     * 是否能托管重连
     */
    private boolean needCacheTask() {
        return mCoreLinkClient.isCanRetryConnect() && !mCoreLinkClient.isConnected();
    }

    /**
     * 这种情况下可以要重连
     */
    public boolean canRetry() {
        return mCoreLinkClient.isCanRetryConnect() && !mCoreLinkClient.isConnected() && CoreNetStateManager.getInstance().getLatestNetState() != NetState.NONE;
    }

    public boolean retryConnect(boolean immediately, boolean useCacheTask) {
        DrariRoLog.get(getId()).i(TAG, "retryConnect immediately=" + immediately + "  userCacheTask=" + useCacheTask);
        if (useCacheTask && !mCacheTask) {
            return false;
        }
        synchronized (this) {
            mCacheTask = needCacheTask();
        }
        // The pending task is dropped before the checks, so a call that returns false also cancels
        // an already scheduled retry.
        mHandler.removeCallbacks(mReconnectRunnable);
        final int state = mCoreLinkClient.getCurrentState();
        if (!canRetry() || (state != 4 && state != 5)) {
            DrariRoLog.get(getId()).i(TAG, "重试中断" + "  cacheTask=" + mCacheTask + ",current state:" + state);
            return false;
        }
        // An immediate retry still lengthens the stored delay when its task runs.
        final int delay = immediately ? 0 : mRetryConnectDuration;
        DrariRoLog.get(getId()).i(TAG, "开始重试 delay=" + delay);
        mHandler.postDelayed(mReconnectRunnable, delay);
        return true;
    }
}
