/*
 * Matches replies to calls on one connection. Calls that need a response wait in pendingCalls
 * under their request seqId; a CoreSender writes calls and a CoreReceiver reads data, and each
 * completion looks the seqId up to hand the response or error to the waiting call. Reads with no
 * matching call go to the general read notifications instead. When listening stops, each pending
 * call is failed and the map is emptied. startListen has to run before send can write, because
 * send skips writing while no sender exists.
 */
package app.drariro.net;

import android.text.TextUtils;

import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.Request;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.connection.BaseCoreCallDispatcher;
import com.mi.drariro.core.connection.BaseCoreConnection;
import com.mi.drariro.core.connection.CoreConnectionOptions;
import com.mi.drariro.core.connection.ICoreConnection;
import com.mi.drariro.core.connection.IRequestData;
import com.mi.drariro.core.connection.RealLinkCall;
import com.mi.drariro.core.connection.io.BaseLoopThread;
import com.mi.drariro.core.connection.io.CoreReceiver;
import com.mi.drariro.core.connection.io.CoreSender;
import com.mi.drariro.core.exception.ConnectionClosedByManualException;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.exception.ErrorCode;
import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.log.DrariRoLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoreCallDispatcher extends BaseCoreCallDispatcher {

    /**
     * Only calls that need a response and have a non-empty seqId are stored. A second call with
     * the same seqId replaces the first, which then never gets a reply through this map.
     */
    public final Map<String, RealLinkCall> pendingCalls = new ConcurrentHashMap<String, RealLinkCall>();
    /**
     * Both are replaced by startListen and nulled by stopListen; send and stopListen read a local
     * copy, so the field being nulled mid-call doesn't cause a null dereference.
     */
    public CoreSender sender;
    public CoreReceiver receiver;

    public CoreCallDispatcher(CoreConnectionOptions options) {
        super(options);
    }

    /**
     * Uses the same test as send, so only calls that could have been stored are removed. Any
     * exception while reading the request is swallowed, so removal never throws.
     */
    public final void removeCall(LinkCall linkCall) {
        if (linkCall == null) {
            return;
        }
        try {
            Request request = linkCall.request();
            boolean needResponse = request.isNeedResponse();
            IRequestData requestData = request.getRequestData();

            String seqId = requestData == null ? null : requestData.getSeqId();
            if (needResponse && !TextUtils.isEmpty(seqId)) {
                pendingCalls.remove(seqId);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void finish(ICoreConnection connection, RealLinkCall linkCall) {
        removeCall(linkCall);
    }

    @Override
    public void readChannelDead(BaseCoreConnection connection, CoreException error) {
        // Connection listeners hear of the dead channel first; then I/O stops and pending calls
        // fail with this error.
        connection.notifyChannelDead(error);
        stopListen(connection, false, error);
    }

    @Override
    public void readComplete(BaseCoreConnection connection, String seqId, byte[] data, byte[] attachData, long receiveBytes, long compressBytes) {
        // A reply with no seqId, or with no pending call under it, is reported as a plain read
        // rather than a response.
        if (!TextUtils.isEmpty(seqId)) {
            // remove rather than get, so each call is completed by at most one reply.
            RealLinkCall linkCall = pendingCalls.remove(seqId);
            if (linkCall != null) {
                linkCall.receiveData(new Response(seqId, data, attachData, true), receiveBytes, compressBytes);
                notifyResponseSuccess(connection, seqId, data, attachData);
                return;
            }
        }
        notifyReadCallSuccess(connection, seqId, data, attachData);
    }

    @Override
    public void readFail(BaseCoreConnection connection, String seqId, Exception exception, long receiveBytes, long compressBytes) {
        // Failures are routed the same way as replies: to the pending call when the seqId matches,
        // otherwise to the general read-failure notification.
        CoreException error = CoreUtils.safeException(ErrorCode.READ_ERROR, exception);
        if (!TextUtils.isEmpty(seqId)) {
            RealLinkCall linkCall = pendingCalls.remove(seqId);
            if (linkCall != null) {
                linkCall.receiveDataFail(error);
                notifyResponseFail(connection, seqId, error);
                return;
            }
        }
        notifyReadCallFail(connection, seqId, error);
    }

    @Override
    public void send(ICoreConnection connection, RealLinkCall linkCall) {
        try {
            Request request = linkCall.request();
            boolean needResponse = request.isNeedResponse();
            IRequestData requestData = request.getRequestData();
            String seqId = requestData == null ? null : requestData.getSeqId();
            // The call is registered before it is written, so even a very fast reply finds it.
            if (needResponse && !TextUtils.isEmpty(seqId)) {
                pendingCalls.put(seqId, linkCall);
            }
        } catch (Throwable e) {
            DrariRoLog.get(getId()).e("CoreCallDispatcher", "CoreCallDispatcher cacheCall error:%s", e.toString());
        }
        if (linkCall != null) {
            linkCall.resetReceiveData();
        }
        CoreSender currentSender = this.sender;
        if (currentSender != null) {
            currentSender.send(linkCall);
        }
        notifyCallSend(connection, linkCall);
    }

    @Override
    public void startListen(BaseCoreConnection connection, InputStream inputStream, OutputStream outputStream) {
        // Sender and receiver share one counter id per listen cycle, and both are created before
        // either starts.
        int counterId = getSendAndReceiverCounter().getAndIncrement();
        sender = new CoreSender(counterId, connection, outputStream, getConnectionOptions(), this);
        receiver = new CoreReceiver(counterId, connection, inputStream, getConnectionOptions(), this);
        sender.start();
        receiver.start();
    }

    @Override
    public void stopListen(BaseCoreConnection connection, boolean manual, CoreException error) {
        DrariRoLog.get(getId()).i("CoreCallDispatcher", "stopListen...isManual:%b,error:%s", manual, error.toString());
        BaseLoopThread currentSender = this.sender;
        if (currentSender != null) {
            currentSender.stop();
            this.sender = null;
        }
        BaseLoopThread currentReceiver = this.receiver;
        if (currentReceiver != null) {
            currentReceiver.stop();
            this.receiver = null;
        }
        // On a manual stop every pending call gets a manual-close exception instead of the given
        // error.
        for (RealLinkCall call : pendingCalls.values()) {
            if (call != null) {
                call.failed(manual ? new ConnectionClosedByManualException(ErrorCode.CONNECTION_CLOSED_BY_MANUAL, "CoreCallDispatcher:connection closed by manual.") : error);
            }
        }
        // Cleared after failing the calls; replies that arrive later find nothing and take the
        // plain read path.
        pendingCalls.clear();
    }

    @Override
    public void writeChannelDead(BaseCoreConnection connection, CoreException error) {
        connection.notifyChannelDead(error);
        stopListen(connection, false, error);
    }

    @Override
    public void writeComplete(BaseCoreConnection connection, RealLinkCall call) {
        // Only the send side completes here; a call that needs a response stays in pendingCalls
        // until its reply or a stop.
        call.sendDataSuccess();
        notifyWriteCallSuccess(connection, call);
    }

    @Override
    public void writeFail(BaseCoreConnection connection, RealLinkCall call, Throwable e) {
        // A failed write fails the call's send and drops it from pendingCalls, so no later reply
        // can complete it.
        call.sendDataFail(CoreUtils.safeException(ErrorCode.WRITE_ERROR, e));
        removeCall(call);
    }
}
