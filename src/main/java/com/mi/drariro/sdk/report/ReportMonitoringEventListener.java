/*
 * Records elapsed-realtime timestamps for the phases of one link call (the whole call, connect,
 * request send and response receive) and hands the finished call to the subclass through
 * onCallEndReport or onCallFailedReport. Nothing is recorded or reported until setTrackable(true)
 * is called, though each lifecycle callback still forwards to LinkEventListener first. The
 * constructor takes host, port, options and path from a RealLinkCall's client, and
 * requestDataStart later adds the connected address. The duration getters turn timestamp pairs
 * into clamped differences, which subclasses can read inside the report hooks, because callEnd is
 * stamped just before those hooks run.
 */
package com.mi.drariro.sdk.report;

import android.os.SystemClock;
import android.text.TextUtils;

import com.mi.drariro.core.ICoreLinkClient;
import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.connection.IRequestData;
import com.mi.drariro.core.connection.RealLinkCall;
import com.mi.drariro.core.exception.CanceledException;
import com.mi.drariro.core.exception.ConnectionClosedByManualException;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.DrariRoClient2;
import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.channel.RealLinkClient;

/**
 * 类描述：网络请求统计回调
 */
public abstract class ReportMonitoringEventListener extends LinkEventListener {
    private final static String TAG = "ReportMonitoring";

    /**
     * Caps each phase duration in delta and, doubled, the whole call; it is compared directly
     * against elapsedRealtime differences.
     */
    public final int callTimeout;

    public final String host;

    public final int port;

    /**
     * Stays null until requestDataStart sees a RealLinkCall; once it is set, getIpOrHost and
     * getPort prefer it over host and port.
     */
    public String connectedIp;

    public int connectedPort;

    public DrariRoOptions options;

    public final String path;
    public final int id;

    /**
     * Timestamps from SystemClock.elapsedRealtime; 0 means the phase was not seen, which delta
     * treats as no duration.
     */
    private long callStart = 0l;
    private long callEnd = 0l;

    private long connectStart = 0l;
    private long connectSuccess = 0l;
    private long requestStart = 0l;
    private long requestEnd = 0l;
    private long responseStart = 0l;
    private long responseEnd = 0l;

    /**
     * 每个连接只回调一次统计
     */
    private boolean reported = false;
    /**
     * 是否进行数据埋点，默认不埋点
     */
    private boolean trackable = false;

    /**
     * Every final field is set in each branch. A call that is not a RealLinkCall, a client with an
     * empty host, or a request without a path falls back to "" and port 0. options stays null
     * unless the client is a RealLinkClient or a DrariRoClient2.
     */
    public ReportMonitoringEventListener(int id, LinkCall linkCall) {
        this.id = id;
        callTimeout = linkCall.getTimeout();

        if (linkCall instanceof RealLinkCall) {
            ICoreLinkClient client = ((RealLinkCall) linkCall).client();

            if (!TextUtils.isEmpty(client.getHost())) {
                host = client.getHost();
                port = client.getPort();
            } else {
                host = "";
                port = 0;
            }

            if (client instanceof RealLinkClient) {
                options = ((RealLinkClient) client).getOptions();
            } else if (client instanceof DrariRoClient2) {
                options = ((DrariRoClient2) client).getOptions();
            } else {
                options = null;
            }

            IRequestData requestData = linkCall.request().getRequestData();
            if (requestData != null) {
                String path = requestData.requestKeyOrPath();
                if (!TextUtils.isEmpty(path)) {
                    this.path = path;
                } else {
                    this.path = "";
                }
            } else {
                this.path = "";
            }
        } else {
            this.host = "";
            this.port = 0;
            this.path = "";
            this.options = null;
        }
    }

    public abstract void onCallEndReport(LinkCall call, Response response);

    public abstract void onCallFailedReport(LinkCall call, CoreException codeException);

    @Override
    public void callStart(LinkCall call) {
        super.callStart(call);
        // setTrackable(true) has to come before callStart; callbacks that arrive while tracking is
        // off leave their timestamps at 0.
        if (isIgnoreTrack()) {
            return;
        }
        this.callStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void callEnd(LinkCall call, Response response) {
        super.callEnd(call, response);
        if (isIgnoreTrack()) {
            return;
        }
        this.callEnd = SystemClock.elapsedRealtime();
        // Only the first callEnd or reportable callFailed reaches a report hook; later ends are
        // still stamped but are not reported.
        if (!reported) {
            reported = true;
            try {
                onCallEndReport(call, response);
            } catch (Throwable throwable) {
                DrariRoLog.get(id).d(TAG, "onCallEnd...call onCallEndReport error:" + throwable);
            }
        }
    }

    @Override
    public void callFailed(LinkCall call, CoreException e) {
        super.callFailed(call, e);
        if (isIgnoreTrack()) {
            return;
        }
        this.callEnd = SystemClock.elapsedRealtime();
        // Manual close and cancellation are not reported and leave reported false, so a later
        // callEnd on this listener can still report.
        if (!reported && !(e instanceof ConnectionClosedByManualException) && !(e instanceof CanceledException)) {
            reported = true;
            try {
                onCallFailedReport(call, e);
            } catch (Throwable throwable) {
                DrariRoLog.get(id).d(TAG, "callFailed...call onCallFailedReport error:" + throwable);
            }
        }
    }

    @Override
    public void connectStart(LinkCall call) {
        super.connectStart(call);
        if (isIgnoreTrack()) {
            return;
        }
        this.connectStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectSuccess(LinkCall call) {
        super.connectSuccess(call);
        if (isIgnoreTrack()) {
            return;
        }
        this.connectSuccess = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestDataStart(LinkCall call) {
        super.requestDataStart(call);
        if (isIgnoreTrack()) {
            return;
        }
        if (call instanceof RealLinkCall) {
            ICoreLinkClient client = ((RealLinkCall) call).client();
            this.connectedIp = client.getConnectedIp();
            // Takes the client's port, the same source the constructor used for port.
            this.connectedPort = client.getPort();
        }

        this.requestStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestDataEnd(LinkCall call) {
        super.requestDataEnd(call);
        if (isIgnoreTrack()) {
            return;
        }
        this.requestEnd = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseDataStart(LinkCall call, int responseCode) {
        super.responseDataStart(call, responseCode);
        if (isIgnoreTrack()) {
            return;
        }
        this.responseStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseDataEnd(LinkCall call, long contentLength, long downloadSpeedKb) {
        super.responseDataEnd(call, contentLength, downloadSpeedKb);
        if (isIgnoreTrack()) {
            return;
        }
        this.responseEnd = SystemClock.elapsedRealtime();
    }

    /**
     * Returns end - start clamped to 0..timeoutMax, or 0 if either stamp is missing. For example,
     * start 1000 and end 1500 with max 30000 give 500, end 900 gives 0, and a gap of 40000 gives
     * 30000.
     */
    private long delta(long start, long end, long timeoutMax) {
        if (start == 0 || end == 0) {
            return 0l;
        }

        long delta = end - start;
        if (delta < 0) {
            delta = 0l;
        }

        delta = Math.min(delta, timeoutMax);
        return delta;
    }

    /**
     * 拨号耗时(毫秒)
     */
    public long getConnectDuration() {
        return delta(connectStart, connectSuccess, callTimeout);
    }

    /**
     * 请求发送耗时(毫秒)
     */
    public long getRequestDuration() {
        return delta(requestStart, requestEnd, callTimeout);
    }

    /**
     * 应答接收耗时(毫秒)
     */
    public long getResponseDuration() {
        return delta(responseStart, responseEnd, callTimeout);
    }

    /**
     * 总请求耗时(毫秒)
     */
    public long getCallDuration() {
        // The whole call may take up to twice the timeout, e.g. 60000 for a timeout of 30000.
        return delta(callStart, callEnd, callTimeout * 2L);
    }

    public boolean isPathValid() {
        return !TextUtils.isEmpty(path);
    }

    public long getCorrectCallStart() {
        return callStart;
    }

    /**
     * Pulls callEnd back to callStart plus the clamped call duration when the raw gap is longer:
     * start 1000, end 71000 and timeout 30000 give 61000. A callEnd earlier than callStart is
     * returned unchanged, and a missing callStart with a nonzero callEnd gives 0.
     */
    public long getCorrectCallEnd() {
        long maxCallDuration = getCallDuration();
        if (callEnd - callStart > maxCallDuration) {
            return callStart + maxCallDuration;
        } else {
            return callEnd;
        }
    }

    /**
     * getIpOrHost and getPort both choose by connectedIp, so the returned address and port always
     * come from the same source.
     */
    public String getIpOrHost() {
        if (!TextUtils.isEmpty(connectedIp)) {
            return connectedIp;
        } else {
            return host;
        }
    }

    public int getPort() {
        if (!TextUtils.isEmpty(connectedIp)) {
            return connectedPort;
        } else {
            return port;
        }
    }

    /**
     * 是否跳过针对callStart/callEnd等callback的数据埋点
     *
     * @return true表示跳过
     */
    public boolean isIgnoreTrack() {
        return !trackable;
    }

    /**
     * 数据埋点开关，默认关闭
     */
    public void setTrackable(boolean trackable) {
        this.trackable = trackable;
    }

    public boolean isTrackable() {
        return trackable;
    }
}
