/*
 * Records a timing string for one call, with one labelled step per network event. Each step holds
 * the milliseconds since the step before it. callStart sets the baseline, and each connect, write
 * and read event then appends a step. End or failure appends a final step. The report hooks send
 * this string, the server address and the call times to every registered callback, as success or
 * failure. With a response packet, the packet's code decides which.
 */
package com.mi.drariro.sdk.report2;

import android.os.SystemClock;
import android.text.TextUtils;

import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnCallReportListener;
import com.mi.drariro.sdk.consts.DrariRoConsts;
import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.data.DrariRoResponse;
import com.mi.drariro.sdk.exception.ResponseException;
import com.mi.drariro.sdk.report.ReportMonitoringEventListener;

import java.util.HashSet;
import java.util.Set;

public class ReportMonitoringListener extends ReportMonitoringEventListener {

    /**
     * Steps are appended in event order, for example "cnn0 t:5-cnn1 t:30-w0 t:2-w1 t:1-r0 t:40-r1
     * t:3-end t:4".
     */
    public final StringBuilder timeline;

    public final HashSet<OnCallReportListener> listeners;

    /**
     * Holds the elapsedRealtime of the previous step. It is 0 until callStart replaces it with the
     * call's start time.
     */
    public long lastTimestamp = 0;

    public ReportMonitoringListener(int linkId, LinkCall call, Set<OnCallReportListener> listeners) {
        super(linkId, call);
        setTrackable(isPathValid());
        // The private copy fixes the callback set for this call's lifetime. Both notify methods
        // iterate over this copy.
        this.listeners = new HashSet<>(listeners);
        this.timeline = new StringBuilder();
    }

    /**
     * Appends the payload, the time since the previous step, and extra if it is non-empty, then
     * moves the baseline to now. For example, with lastTimestamp 1000 and now 1030, "w0 t:" plus
     * "-" appends "w0 t:30-" and lastTimestamp becomes 1030.
     */
    public final void appendTiming(String payload, String extra) {
        long timestamp = SystemClock.elapsedRealtime();
        long cost = timestamp - lastTimestamp;

        timeline.append(payload).append(cost);
        if (!TextUtils.isEmpty(extra)) {
            timeline.append(extra);
        }

        lastTimestamp = timestamp;
    }

    @Override
    public void callStart(LinkCall call) {
        super.callStart(call);
        // The baseline is set after the superclass records the start, so the first step measures
        // from the call start.
        lastTimestamp = getCorrectCallStart();
    }

    @Override
    public void callEnd(LinkCall call, Response response) {
        // The final step has no "-" separator. It is appended only when tracking is not ignored,
        // and before the superclass handles the end, so the timeline already holds it when
        // super.callEnd runs.
        if (!isIgnoreTrack()) {
            appendTiming("end t:", null);
        }
        super.callEnd(call, response);
    }

    @Override
    public void callFailed(LinkCall call, CoreException e) {
        if (!isIgnoreTrack()) {
            appendTiming("fail t:", null);
        }
        super.callFailed(call, e);
    }

    @Override
    public void requestDataStart(LinkCall call) {
        super.requestDataStart(call);
        // Intermediate steps are appended whether or not tracking is ignored.
        appendTiming("w0 t:", "-");
    }

    @Override
    public void requestDataEnd(LinkCall call) {
        super.requestDataEnd(call);
        appendTiming("w1 t:", "-");
    }

    @Override
    public void responseDataStart(LinkCall call, int bufferLength) {
        super.responseDataStart(call, bufferLength);
        appendTiming("r0 t:", "-");
    }

    @Override
    public void responseDataEnd(LinkCall call, long bodyLength, long headerLength) {
        super.responseDataEnd(call, bodyLength, headerLength);
        appendTiming("r1 t:", "-");
    }

    @Override
    public void connectStart(LinkCall call) {
        super.connectStart(call);
        appendTiming("cnn0 t:", "-");
    }

    @Override
    public void connectSuccess(LinkCall call) {
        super.connectSuccess(call);
        appendTiming("cnn1 t:", "-");
    }

    @Override
    public void onCallEndReport(LinkCall call, Response response) {
        // Only calls that expect a response are judged by the packet. All other calls are reported
        // as successes.
        boolean isNeedResponse = call.request().isNeedResponse();
        String ipOrHost = getIpOrHost();
        int port = getPort();
        String timeline = this.timeline.toString();
        if (isNeedResponse) {
            DrariRoResponse miResponse = (DrariRoResponse)response;
            PacketData data = miResponse.getPacketData();

            // A response without a packet is reported as a parse error.
            if (data == null) {
                notifyFailure(options, ipOrHost, port, path, DrariRoConsts.CODE_PARSE_ERROR,
                        new ResponseException(DrariRoConsts.CODE_PARSE_ERROR, "packetData == null"),
                        getCorrectCallStart(), getCorrectCallEnd(), getCallDuration(), timeline);
                return;
            }

            int code = data.getMnsCode();
            // Code 0 is a success. Any other code is reported with that code and the packet's
            // error message.
            if (code == 0) {
                notifySuccess(options, ipOrHost, port, path, getCorrectCallStart(), getCorrectCallEnd(), getCallDuration(), timeline);
            } else {
                notifyFailure(options, ipOrHost, port, path, code, new ResponseException(code, data.getMnsErrorMsg()),
                        getCorrectCallStart(), getCorrectCallEnd(), getCallDuration(), timeline);
            }
        } else {
            notifySuccess(options, ipOrHost, port, path, getCorrectCallStart(), getCorrectCallEnd(), getCallDuration(), timeline);
        }
    }

    @Override
    public void onCallFailedReport(LinkCall call, CoreException e) {
        String ipOrHost = getIpOrHost();
        int port = getPort();
        // The error code is taken from the exception itself.
        notifyFailure(options, ipOrHost, port, path, e.getErrorCode(), e, getCorrectCallStart(), getCorrectCallEnd(), getCallDuration(), timeline.toString());
    }

    public final void notifySuccess(DrariRoOptions options, String ipOrDomain, int port, String path, long start, long end, long duration, String timeline) {
        // The try wraps the whole loop. A callback that throws ends the loop, so callbacks after
        // it get no report for this call; the error is only logged. Successes always pass error
        // code 0.
        try {
            for (OnCallReportListener listener : listeners) {
                if (listener != null) {
                    listener.onCallSuccess(options, ipOrDomain, port, path, 0, start, end, duration, timeline);
                }
            }
        } catch (Throwable e) {
            DrariRoLog.get(options.getId()).e("CallReportListener2", "callSuccess: but callback error:" + e);
        }
    }

    public final void notifyFailure(DrariRoOptions options, String ipOrDomain, int port, String path, int errorCode, CoreException exception, long start, long end, long duration, String timeline) {
        try {
            for (OnCallReportListener listener : listeners) {
                if (listener != null) {
                    listener.onCallFail(options, ipOrDomain, port, path, errorCode, exception, start, end, duration, timeline);
                }
            }
        } catch (Throwable e) {
            DrariRoLog.get(options.getId()).e("CallReportListener2", "callFailed: but callback error:" + e);
        }
    }
}
