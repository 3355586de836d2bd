/*
 * Sends keep-alive requests over a long connection on a Handler bound to the library looper and
 * reports a dead link to the listener. startHeartbeatEngine checks the settings, clears the miss
 * count and posts a DefaultHeartbeatRunnable at once. Each runnable sends one request, and its
 * callback posts the next runnable through postRunnable, which first stops the previous runnable
 * and clears the Handler queue so that only one stays live. A success lengthens the next gap
 * toward mHeartMaxInterval, while a failure or a rejected reply counts a miss. Reaching
 * mMaxHeartMissCount, or getting no heartbeat data, notifies the listener and stops the engine.
 */
package com.mi.drariro.core.heartbeat;

import android.os.Handler;
import android.os.SystemClock;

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
import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.log.DrariRoLog;

/**
 * 心跳策略
 * <p>
 */
public class DefaultHeartbeatStrategy extends BaseHeartbeatStrategy {
    /**
     * 标签
     */
    private static final String TAG = "DefHeartStrategy";
    /**
     * 默认心跳超时时间
     */
    private int mHeartTimeout = 1000;
    /**
     * 默认心跳间隔时间
     */
    private int mHeartInterval = 60 * 1000;
    /**
     * 最大心跳间隔时间
     */
    private int mHeartMaxInterval = 2 * 60 * 1000;
    /**
     * 最大心跳累计异常数
     */
    private int mMaxHeartMissCount = 1;
    /**
     * 心跳累计异常数
     */
    private volatile int errorCount = 0;
    /**
     * 标志自动心跳任务运行中
     */
    private volatile boolean isRunning = false;
    /**
     * 自动心跳任务
     */
    private DefaultHeartbeatRunnable autoHeartRunnable;
    /**
     * 异步执行
     */
    private final Handler handler;

    /**
     * 心跳策略
     *
     * @param coreLinkClient coreLienkClient 核心客户端
     */
    public DefaultHeartbeatStrategy(CoreLinkClient coreLinkClient, IHeartbeatProtocol mHeartBeatProtocol,
                                    OnHeartbeatDeadListener heartbeatDeadListener) {
        super(coreLinkClient, mHeartBeatProtocol, heartbeatDeadListener);
        // Runnables are posted to and cleared from this one Handler, so each heartbeat send runs
        // on the library looper's thread.
        handler = new Handler(CoreUtils.getDrariRoLooper());
    }

    /**
     * 增加累计的心跳异常数
     * <p>
     * 当异常数超过最大限制，调用{@link BaseHeartbeatStrategy#notifyHeartbeatDead(CoreException)}
     * </p>
     *
     * @return 是否继续心跳
     */
    private synchronized boolean increaseErrorCount() {
        // A miss reported after the engine has stopped is ignored, and the false result tells the
        // caller not to reschedule.
        if (!isRunning) {
            return false;
        }
        errorCount++;
        // With the default limit of 1 the first miss already ends the heartbeat; with 3, the third
        // miss in a row does, since each success resets the count to 0.
        if (errorCount >= mMaxHeartMissCount) {
            DrariRoLog.get(getId()).i(TAG, "errorCount:" + errorCount + " maxHeartMissCount:" + mMaxHeartMissCount + " \u5fc3\u8df3\u5f02\u5e38");
            notifyHeartbeatDead(new HeartbeatException(ErrorCode.HEARTBEAT_ERROR, "心跳异常"));
            // Stopping sets isRunning to false and cancels the live runnable, so the caller's own
            // reschedule check fails as well.
            stopHeartbeatEngine();
            return false;
        }
        return true;
    }

    /**
     * 初始化累计的心跳异常数
     */
    private synchronized void initErrorCount() {
        errorCount = 0;
    }


    /**
     * 启动心跳定时器
     *
     * @param delayed  多少时间未发送心跳后进行发送
     * @param duration 本次心跳间隔时间
     */
    private synchronized void postRunnable(long delayed, long duration) {
        // Stopping the old runnable marks it dumped and cancels its request, so a late callback
        // from it cannot start a second chain.
        if (autoHeartRunnable != null) {
            autoHeartRunnable.stopRunnable();
            autoHeartRunnable = null;
        }
        // This removes every pending post on the Handler, including a delayed runnable that has
        // not run yet.
        handler.removeCallbacksAndMessages(null);

        // A beat while the engine is stopped is a manual one-off, not an auto run.
        autoHeartRunnable = new DefaultHeartbeatRunnable(isRunning, duration);
        DrariRoLog.get(getId()).i(TAG, "即将发送心跳 delayed=" + delayed);
        // A delay of zero or less, as when a reply arrives after the interval has already passed,
        // is posted at once.
        if (delayed <= 0) {
            handler.post(autoHeartRunnable);
        } else {
            handler.postDelayed(autoHeartRunnable, delayed);
        }
    }

    /**
     * 获取默认心跳间隔时间
     *
     * @return 默认心跳间隔时间
     */
    public int getHeartInterval() {
        return mHeartInterval;
    }

    /**
     * 获取最大心跳间隔时间
     *
     * @return 最大心跳间隔时间
     */
    public long getHeartMaxInterval() {
        return mHeartMaxInterval;
    }

    /**
     * 获取心跳超时时间
     *
     * @return 心跳超时时间
     */
    public int getHeartTimeout() {
        return mHeartTimeout;
    }

    /**
     * 获取最大心跳累计异常次数
     *
     * @return 最大心跳累计异常次数
     */
    public int getMaxHeartMissCount() {
        return mMaxHeartMissCount;
    }

    /**
     * 手动心跳
     */
    @Override
    public void heartbeat() {
        // Skipped when the link is short or not connected.
        if (!canHeartbeat()) {
            return;
        }
        DrariRoLog.get(getId()).i(TAG, "手动心跳发送");
        // This sends now and replaces any pending auto runnable; while the engine runs the new
        // runnable is auto, so the schedule restarts from mHeartInterval after this beat.
        postRunnable(0, mHeartInterval);
    }

    /**
     * 设置默认心跳间隔时间
     *
     * @param iHeartInterval 默认心跳间隔时间
     */
    public void setHeartInterval(int iHeartInterval) {
        // The setters do no range check: values are only checked in startHeartbeatEngine, and a
        // running engine reads the new interval at its next reschedule.
        this.mHeartInterval = iHeartInterval;
    }

    /**
     * 设置最大心跳间隔时间
     *
     * @param heartMaxInterval 最大心跳间隔时间
     */
    public void setHeartMaxInterval(int heartMaxInterval) {
        this.mHeartMaxInterval = heartMaxInterval;
    }

    /**
     * 设置心跳超时时间
     *
     * @param iHeartTimeout 心跳超时时间
     */
    public void setHeartTimeout(int iHeartTimeout) {
        this.mHeartTimeout = iHeartTimeout;
    }

    /**
     * 设置最大心跳累计异常次数
     *
     * @param iMaxHeartMissCount 最大心跳累计异常次数
     */
    public void setMaxHeartMissCount(int iMaxHeartMissCount) {
        this.mMaxHeartMissCount = iMaxHeartMissCount;
    }

    @Override
    public void startHeartbeatEngine() {
        // Stopping first makes a repeated start restart the schedule instead of adding a second
        // chain, and it leaves the engine off if a check below fails.
        stopHeartbeatEngine();

        // Invalid settings leave the engine off: for example, an interval of 60000 with a maximum
        // of 30000 fails the last test.
        if (mHeartTimeout <= 0 || mHeartInterval <= 0 || mMaxHeartMissCount <= 0 || mHeartMaxInterval < mHeartInterval) {
            return;
        }

        if (!canHeartbeat()) {
            return;
        }

        // A fresh start forgives misses left over from an earlier run.
        initErrorCount();

        if (!isRunning) {
            isRunning = true;
            DrariRoLog.get(getId()).i(TAG, "开启自动心跳任务");
        }
        // The first beat is sent at once, with mHeartInterval as the gap before the next one.
        postRunnable(0, this.mHeartInterval);
    }

    @Override
    public void stopHeartbeatEngine() {
        // Clearing isRunning before cancelling makes in-flight callbacks of auto runnables fail
        // checkContinue and schedule nothing.
        if (isRunning) {
            isRunning = false;
            DrariRoLog.get(getId()).i(TAG, "关闭自动心跳任务");
        }
        if (autoHeartRunnable != null) {
            autoHeartRunnable.stopRunnable();
            autoHeartRunnable = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 自动心跳任务执行
     */
    public class DefaultHeartbeatRunnable implements Runnable {
        /**
         * curDuration
         */
        private final long curDuration;
        /**
         * auto
         */
        private final boolean auto;
        /**
         * 心跳请求
         */
        private LinkCall heartLinkCall;
        /**
         * 标志是否停止
         */
        private volatile boolean isDump = false;

        /**
         * 构造函数
         *
         * @param auto         是否自动
         * @param curDuration 心跳持续时间
         */
        public DefaultHeartbeatRunnable(boolean auto, long curDuration) {
            this.auto = auto;
            this.curDuration = curDuration;
        }

        /**
         * This is the shared gate for run and both callbacks: the runnable must not be stopped and
         * the link must still allow heartbeats. An auto runnable also needs the engine running, a
         * test that a manual one-off skips.
         */
        private boolean checkContinue() {
            if (isDump) {
                return false;
            }

            if (!canHeartbeat()) {
                return false;
            }

            if (auto && !isRunning) {
                return false;
            }

            return true;
        }

        @Override
        public void run() {
            if (!checkContinue()) {
                return;
            }
            // The time is taken before sending, so the next delay is measured from the send rather
            // than from the reply.
            final long elapsedRealtime = SystemClock.elapsedRealtime();

            IRequestData heartBeatData = mHeartBeatProtocol == null ? null : mHeartBeatProtocol.getHeartbeatData(mCoreLinkClient);

            // A null protocol also ends here, so no heartbeat is ever sent without data.
            if (null == heartBeatData) {
                DrariRoLog.get(getId()).e(TAG, "心跳数据为空");
                notifyHeartbeatDead(new HeartbeatException(ErrorCode.HEARTBEAT_ERROR, "心跳数据为空"));
                stopHeartbeatEngine();
                return;
            }
            // If this runnable instance runs again, its earlier request is cancelled, so it owns
            // at most one outstanding call.
            if (this.heartLinkCall != null) {
                this.heartLinkCall.cancel();
                this.heartLinkCall = null;
            }
            DrariRoLog.get(getId()).i(TAG, "开始发送心跳");
            // The request expects a reply and uses mHeartTimeout, 1000 ms by default, as its
            // timeout.
            Request heartbeatRequest = new Request.Builder().setNeedResponse(true).setRequestData(heartBeatData).setTimeout(mHeartTimeout).build();
            this.heartLinkCall = mCoreLinkClient.newCall(heartbeatRequest, true);
            this.heartLinkCall.enqueue(new LinkCallback() {
                @Override
                public void onFailure(LinkCall linkCall, CoreException coreException) {
                    // Failures that arrive after this runnable was replaced or the engine stopped
                    // are ignored.
                    if (!checkContinue()) {
                        return;
                    }

                    DrariRoLog.get(getId()).i(TAG, "心跳请求失败");

                    // The miss is counted before the reschedule check, so the miss that reaches
                    // the limit stops the engine instead of posting another beat.
                    boolean continueHeartbeat = increaseErrorCount();
                    if (!isDump && auto && isRunning && canHeartbeat() && continueHeartbeat) {
                        // This keeps the original rhythm: with curDuration 60000 and a failure
                        // 1000 ms after sending, the next beat is posted in 59000 ms, still with
                        // the base interval.
                        long nextDelayed = curDuration - (SystemClock.elapsedRealtime() - elapsedRealtime);
                        postRunnable(nextDelayed, mHeartInterval);
                    }
                }

                @Override
                public void onResponse(LinkCall linkCall, Response response) {
                    if (!checkContinue()) {
                        return;
                    }

                    DrariRoLog.get(getId()).i(TAG, "心跳请求成功");

                    // Only auto runnables chain on; a manual one-off sends once and stops here.
                    if (!isDump && auto && isRunning && canHeartbeat()) {
                        // getHeartResponse decides whether the reply is a valid heartbeat, and a
                        // false result falls through to the miss branch below.
                        if (mHeartBeatProtocol == null || mHeartBeatProtocol.getHeartResponse(mCoreLinkClient, response)) {
                            initErrorCount();

                            // 每次成功后间隔递增，不超过最大心跳间隔
                            long shouldBeDuration = curDuration + ((mHeartMaxInterval - mHeartInterval) / 5);
                            // With the defaults 60000 and 120000 the step is 12000, so the gaps
                            // run 72000, 84000, 96000, 108000 and 120000, then stay capped at
                            // 120000.
                            if (shouldBeDuration > mHeartMaxInterval) {
                                shouldBeDuration = mHeartMaxInterval;
                            }
                            // The gap now ending uses curDuration, and shouldBeDuration applies
                            // only to the gap after the next beat: a reply 500 ms after sending,
                            // with curDuration 72000, posts the next beat in 71500 ms.
                            long nextDelayed = curDuration - (SystemClock.elapsedRealtime() - elapsedRealtime);
                            postRunnable(nextDelayed, shouldBeDuration);
                        } else if (increaseErrorCount()) {
                            // A rejected reply counts as a miss, as a failed request does.
                            postRunnable(curDuration - (SystemClock.elapsedRealtime() - elapsedRealtime), mHeartInterval);
                        }
                    }
                }
            });
        }

        /**
         * 停止此心跳任务
         */
        public void stopRunnable() {
            // isDump is set first, so any callback still arriving from the cancelled call fails
            // checkContinue.
            isDump = true;
            if (this.heartLinkCall != null) {
                this.heartLinkCall.cancel();
                this.heartLinkCall = null;
            }
        }
    }
}
