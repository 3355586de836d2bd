/*
 * Runs one request as a single-use call, either on the caller's thread through execute or through
 * enqueue, which queues a CallbackRunnable on the client's dispatcher. Both paths arm an
 * AsyncTimeout whose expiry cancels the call. They then run the client's interceptors followed by
 * retry, short-connection, connect and server-call interceptors through a
 * RealRequestInterceptorChain. Connection-side code reports progress through sendDataSuccess,
 * sendDataFail, receiveData and receiveDataFail, which complete futures held by the server-call
 * interceptor. The executed, canceled, finished and targetThread state is changed under the call's
 * own monitor, and each path ends by reporting finished to the dispatcher and calling finish.
 */
package com.mi.drariro.core.connection;

import app.drariro.net.CallServerInterceptor;
import app.drariro.net.CompositeEventListener;
import app.drariro.net.ConnectInterceptor;
import app.drariro.net.RetryAndFollowUpInterceptor;
import app.drariro.net.ShortConnRequestInterceptor;

import com.mi.drariro.core.ICoreLinkClient;
import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkCallback;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.core.Request;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.exception.CallTimeoutException;
import com.mi.drariro.core.exception.CanceledException;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.exception.ErrorCode;
import com.mi.drariro.core.utils.AsyncTimeout;
import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.log.DrariRoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class RealLinkCall implements LinkCall {

    private static final String TAG = "RealLinkCall";

    /**
     * Milliseconds; getTimeout returns this only when the request gives no positive timeout and
     * there is no client.
     */
    private static final int DEFAULT_TIMEOUT = 15_000;
    /**
     * Milliseconds that ensureCancelException waits for a cancel after an interrupt-type error
     * before reporting the original error.
     */
    private static final int DEFAULT_INTERRUPTED_TIMEOUT = 100;

    private final ICoreLinkClient coreLinkClient;
    private final Request request;
    /**
     * Internal calls skip the cancel remapping in ensureCancelException, so their interrupt errors
     * surface unchanged.
     */
    final boolean internal;
    /**
     * Random for each call; equals and hashCode use only this, so two calls built from the same
     * request are never equal.
     */
    private final String uuid;
    private final LinkEventListener eventListener;
    private final AsyncTimeout timeout;
    private final RetryAndFollowUpInterceptor retryAndFollowUpInterceptor;
    /**
     * 短连请求的拦截器
     */
    private final ShortConnRequestInterceptor shortConnRequestInterceptor;
    /**
     * 连接拦截器（发送请求之前确保已经连接）
     */
    private final ConnectInterceptor connectInterceptor;
    /**
     * 服务端拦截器（发送和接收请求/响应）
     */
    private final CallServerInterceptor callServerInterceptor;

    /**
     * Set once, under the monitor, by execute or enqueue; it is not volatile, so the unlocked
     * check is only a fast path and the locked recheck decides.
     */
    private boolean executed = false;

    private volatile boolean finished = false;
    private volatile boolean canceled = false;

    /**
     * Thread currently running the interceptor chain, kept so cancel can interrupt it; set in
     * getResponseWithInterceptorChain and cleared in finish.
     */
    private volatile Thread targetThread = null;

    /**
     * Same as the four-argument constructor with registerEvent true, so the client's listener
     * factories are consulted.
     */
    public RealLinkCall(ICoreLinkClient coreLinkClient, Request request, boolean internal) {
        this(coreLinkClient, request, internal, true);

    }

    /**
     * request and coreLinkClient are assigned before getTimeout runs, because getTimeout reads
     * both.
     */
    public RealLinkCall(ICoreLinkClient coreLinkClient, Request request, boolean internal, boolean registerEvent) {
        this.coreLinkClient = coreLinkClient;
        this.request = request;
        this.internal = internal;

        this.uuid = UUID.randomUUID().toString();

        // Expiry only cancels the call; callers learn of the timeout later, when timeoutExit sees
        // exit() return true.
        this.timeout = new AsyncTimeout() {
            @Override
            public void timedOut() {
                super.timedOut();
                DrariRoLog.get(getId()).d(TAG, "current call is timeout.");
                cancel();
            }
        };
        int cur_timeout = getTimeout();
        DrariRoLog.get(getId()).d(TAG, "current call timeout is:" + cur_timeout);

        // Example: a request timeout of 0 or null falls back to the client's request timeout; a
        // request timeout of 3000 arms the timer for 3000 ms.
        this.timeout.timeout(cur_timeout, TimeUnit.MILLISECONDS);

        retryAndFollowUpInterceptor = new RetryAndFollowUpInterceptor();
        shortConnRequestInterceptor = new ShortConnRequestInterceptor();
        connectInterceptor = new ConnectInterceptor();
        callServerInterceptor = new CallServerInterceptor();

        // listeners stays null when registerEvent is false or the client has no factories; the
        // composite is then built from null.
        List<LinkEventListener> listeners = null;
        if (registerEvent) {
            List<LinkEventListener.Factory> list = coreLinkClient.eventListenerFactories();
            if (list != null && !list.isEmpty()) {
                listeners = new ArrayList<>(list.size());
                for (LinkEventListener.Factory factory : list) {
                    LinkEventListener eventListener = factory.create(this.coreLinkClient.getId(), this);
                    listeners.add(eventListener);
                }
            }
        }
        this.eventListener = new CompositeEventListener(listeners);
    }

    /**
     * Tells this call's own composite listener first, then the client-wide ICallEventListener if
     * one is set.
     */
    private void callEnd(Response response) {
        eventListener.callEnd(this, response);
        ICallEventListener callEventListener = coreLinkClient.getCallEventListener();
        if (callEventListener != null) {
            callEventListener.callEnd(this, response);
        }
    }

    /**
     * Failure counterpart of callEnd, with the same order: own listener first, then the
     * client-wide one if present.
     */
    private void callFailed(CoreException exception) {
        eventListener.callFailed(this, exception);
        ICallEventListener callEventListener = coreLinkClient.getCallEventListener();
        if (callEventListener != null) {
            callEventListener.callFailed(this, exception);
        }
    }

    /**
     * A -1025 or -1008 failure may be the side effect of a cancel: if the call is cancelled, or
     * is cancelled within 100 ms, it is reported as -1016. Internal calls are returned unchanged.
     */
    private Throwable ensureCancelException(Throwable exception) {
        if (!internal && exception instanceof CoreException) {
            CoreException coreException = (CoreException) exception;
            int errorCode = coreException.getErrorCode();
            //短暂等待，若期间调用被取消，则将异常转换为取消异常
            if (errorCode == ErrorCode.INTERRUPTED_ERROR || errorCode == ErrorCode.CONNECT_INTERRUPTED) {
                synchronized (this) {
                    DrariRoLog.get(getId()).d(TAG, "ensureCancelException...errorCode:" + errorCode);
                    try {
                        // Waits only if no cancel has been seen yet; cancel calls notifyAll under
                        // this same monitor, so it ends the wait early. Example: a cancel 40 ms
                        // after the error turns it into a CanceledException, but a cancel at 150
                        // ms does not.
                        if (!this.canceled) this.wait(DEFAULT_INTERRUPTED_TIMEOUT);
                    } catch (InterruptedException ignore) {
                    }
                }

                // Re-read after the lock is released; a cancel that came before the wait started
                // is also mapped here.
                if (this.canceled) {
                    exception = new CanceledException(ErrorCode.CALL_CANCELED, "call is canceled.");
                }
            }
        }
        return exception;
    }

    /**
     * 取消请求（可以发送请求之前取消，也可以发送请求/接收请求之后取消）
     */
    @Override
    public void cancel() {
        // Repeat cancels return at once. Setting the flag, waking waiters and interrupting the
        // chain thread all happen under one lock, so finish cannot clear targetThread partway
        // through.
        if (this.canceled) {
            return;
        }
        synchronized (this) {
            this.canceled = true;
            DrariRoLog.get(getId()).d(TAG, "call canceled,current Thread is:" + this.targetThread);
            this.notifyAll();
            if (this.targetThread != null) {
                this.targetThread.interrupt();
            }
        }
    }

    public ICoreLinkClient client() {
        return coreLinkClient;
    }

    /**
     * 分发调用队列
     */
    @Override
    public void enqueue(LinkCallback callback) {
        // A second enqueue or execute is reported to the callback as ALREADY_EXECUTED rather than
        // thrown; with a null callback it is ignored silently.
        if (this.executed) {
            if (callback != null) {
                callback.onFailure(this, new CoreException(ErrorCode.ALREADY_EXECUTED, "Already Executed"));
            }
            return;
        }
        // Recheck under the lock, so two racing enqueue or execute calls cannot both pass.
        synchronized (this) {
            if (this.executed) {
                if (callback != null) {
                    callback.onFailure(this, new CoreException(ErrorCode.ALREADY_EXECUTED, "Already Executed"));
                }
                return;
            }
            this.executed = true;
        }

        DrariRoLog.get(getId()).d(TAG, "enqueue...start.");
        // callStart fires on the caller's thread before the runnable is queued; the timeout is
        // only entered when run starts.
        eventListener.callStart(this);
        coreLinkClient.dispatcher().enqueue(new CallbackRunnable(callback));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RealLinkCall call = (RealLinkCall) o;
        return Objects.equals(uuid, call.uuid);
    }

    /**
     * 直接在当前线程中执行请求
     */
    @Override
    public Response execute() throws CoreException {
        // Unlike enqueue, a repeated use is thrown to the caller as ALREADY_EXECUTED.
        if (this.executed) {
            throw new CoreException(ErrorCode.ALREADY_EXECUTED, "Already Executed");
        }
        synchronized (this) {
            if (this.executed) {
                throw new CoreException(ErrorCode.ALREADY_EXECUTED, "Already Executed");
            }
            this.executed = true;
        }

        // Clears any interrupt status already on the current thread before the chain runs, so
        // cancel is the only remaining source of interrupts for this call.
        Thread.interrupted();
        timeout.enter();
        eventListener.callStart(this);
        try {
            // Registers the call with the client's dispatcher; the finally block always pairs this
            // with finished, whether the call succeeds or fails.
            coreLinkClient.dispatcher().executed(this);
            Response result = getResponseWithInterceptorChain();
            timeoutExit();
            callEnd(result);
            return result;
        } catch (Throwable throwable) {
            // timeoutExit must run before callFailed. It picks a CallTimeoutException if the timer
            // fired; otherwise it applies the cancel remap and wraps the throwable as a
            // RESPONSE_ERROR CoreException.
            throwable = timeoutExit(throwable);
            CoreException coreException = (CoreException) throwable;
            callFailed(coreException);
            throw coreException;
        } finally {
            coreLinkClient.dispatcher().finished(this);
            finish();
        }
    }

    private CoreException timeoutExit(Throwable throwable) {
        // exit() returning true means the timer fired during the call, so the cause is replaced
        // with READ_TIMEOUT regardless of what was thrown.
        if (!this.timeout.exit()) {
            throwable = CoreUtils.safeException(ErrorCode.RESPONSE_ERROR, ensureCancelException(throwable));
        } else {
            throwable = new CallTimeoutException(ErrorCode.READ_TIMEOUT, "RealLinkCall:timeout.");
        }
        return (CoreException) throwable;
    }

    /**
     * Success path: the result of exit is ignored, so a response that was obtained is returned
     * even if the timer fired meanwhile.
     */
    private void timeoutExit() {
        this.timeout.exit();
    }

    /**
     * Fails both the send and the response futures of the server-call interceptor with the same
     * exception.
     */
    public void failed(CoreException exception) {
        callServerInterceptor.sendDone.completeExceptionally(exception);
        callServerInterceptor.responseFuture.completeExceptionally(exception);
    }

    public Response getResponseWithInterceptorChain() throws IOException {
        synchronized (this) {
            // Recorded under the monitor, so a cancel that arrives from now on interrupts this
            // thread.
            this.targetThread = Thread.currentThread();
        }

        // The client's interceptors run first and the built-in ones last in a fixed order. The
        // server call must be the last element: an interceptor at the end that calls proceed hits
        // the AssertionError in the chain.
        List<Interceptor> interceptorList = new ArrayList<>(coreLinkClient.getInterceptors());
        interceptorList.add(retryAndFollowUpInterceptor);
        interceptorList.add(shortConnRequestInterceptor);
        interceptorList.add(connectInterceptor);
        interceptorList.add(callServerInterceptor);

        int timeout = getTimeout();
        int currentTimeout = timeout;
        // The chain starts at index 0 with the call's full timeout; interceptors can only lower it
        // through updateTimeout.
        Interceptor.Chain chain = new RealRequestInterceptorChain(this, request, coreLinkClient, eventListener, interceptorList, 0, currentTimeout);
        return chain.proceed(request);
    }

    public String getSeqId() {
        // Never returns null: missing request data or a null seq id both give an empty string.
        String seqId = "";
        IRequestData data = request.getRequestData();
        if (data != null) {
            String dataSeqId = data.getSeqId();
            if (dataSeqId != null) {
                seqId = dataSeqId;
            }
        }
        return seqId;
    }

    @Override
    public Request request() {
        return request;
    }

    /**
     * 获取超时时长
     */
    @Override
    public int getTimeout() {
        // Example: a request timeout of 5000 returns 5000; 0, a negative value or null returns the
        // client's request timeout; only with no client does 15000 apply.
        Integer reqTimeout = null;
        Request request = this.request;
        if (request != null) {
            reqTimeout = request.getTimeout();
        }
        if (reqTimeout != null && reqTimeout > 0) {
            return reqTimeout;
        }
        ICoreLinkClient client = this.coreLinkClient;
        if (client != null) {
            return client.getRequestTimeout();
        }
        return DEFAULT_TIMEOUT;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isExecuted() {
        return executed;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isInternal() {
        return internal;
    }


    public boolean isNeedResponse() {
        return request.isNeedResponse();
    }

    public void receiveData(Response response, long sentCount, long receivedCount) {
        // Counters are stored before the future completes, so they are already set when the
        // waiting side picks up the response.
        callServerInterceptor.sentCount.getAndSet(sentCount);
        callServerInterceptor.receivedCount.getAndSet(receivedCount);
        callServerInterceptor.responseFuture.complete(response);
    }

    /**
     * Fails only the response future; the send future keeps whatever state it already has.
     */
    public void receiveDataFail(CoreException exception) {
        callServerInterceptor.responseFuture.completeExceptionally(exception);
    }

    public void sendDataFail(CoreException exception) {
        callServerInterceptor.sendDone.completeExceptionally(exception);
    }

    /**
     * Completes the send future with TRUE so the server-call interceptor can move on to waiting
     * for the response.
     */
    public void sendDataSuccess() {
        callServerInterceptor.sendDone.complete(Boolean.TRUE);
    }

    public void resetReceiveData() {
    }

    @Override
    public String toString() {
        return "RealLinkCall{" +
                "uuid='" + uuid + '\'' +
                ", request=" + request +
                ", internal=" + internal +
                ", finished=" + finished +
                ", canceled=" + canceled +
                '}';
    }

    @Override
    public String uuid() {
        return uuid;
    }

    /**
     * Client id used to select the log instance for this call.
     */
    private int getId() {
        return coreLinkClient.getId();
    }

    private void finish() {
        // Fast path for repeat calls; the flag is set under the monitor below.
        if (this.finished) {
            return;
        }
        synchronized (this) {
            this.finished = true;
            // A cancel interrupts the chain while it runs, never the thread after the call.
            if (this.canceled && this.targetThread == Thread.currentThread()) {
                Thread.interrupted();
            }
            // Cleared so a cancel arriving after the call has ended does not interrupt a thread
            // now doing other work.
            this.targetThread = null;
        }
        // A call that ended without its reply no longer waits for one: a late reply is then an
        // unsolicited frame.
        ICoreConnection connection = callServerInterceptor.connection;
        // Skipped when the server-call interceptor holds no connection or the connection has no
        // call dispatcher.
        if (connection != null && connection.getCallDispatcher() != null) {
            connection.getCallDispatcher().finish(connection, this);
        }
    }

    /**
     * 异步线程调用此 runnable，用于将IO事件传递到调用者。
     */
    public class CallbackRunnable implements Runnable {
        /**
         * The outer call, reachable from the dispatcher through this runnable.
         */
        final RealLinkCall call = RealLinkCall.this;
        public final LinkCallback callback;

        public CallbackRunnable(LinkCallback callback) {
            this.callback = callback;
        }

        /**
         * dispatch
         */
        public void dispatch(ExecutorService executorService) {
            // If the executor is null or execute throws, the call fails at once with
            // RESPONSE_ERROR. The dispatcher cleanup and finish run here, because run will never
            // start.
            try {
                if (executorService == null) {
                    throw new NullPointerException("Dispatcher ExecutorService is null.");
                }
                executorService.execute(this);
            } catch (Throwable throwable) {
                try {
                    CoreException exception = CoreUtils.safeException(ErrorCode.RESPONSE_ERROR, throwable);
                    callFailed(exception);
                    if (this.callback != null) {
                        this.callback.onFailure(RealLinkCall.this, exception);
                    }
                } finally {
                    coreLinkClient.dispatcher().finished(this);
                    finish();
                }
            }
        }

        @Override
        public void run() {
            // Clears any interrupt status the pooled thread already has before the chain starts,
            // as in execute.
            Thread.interrupted();
            timeout.enter();
            try {
                Response result = getResponseWithInterceptorChain();
                timeoutExit();
                callEnd(result);

                // Exceptions thrown by onResponse are printed and swallowed inside this inner try,
                // so they never reach the outer catch and never turn a success into callFailed or
                // onFailure.
                try {
                    if (this.callback != null) {
                        this.callback.onResponse(RealLinkCall.this, result);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } catch (Throwable e) {
                // The same timeout and cancel mapping as execute; here the failure goes to the
                // callback instead of being thrown.
                CoreException exception = timeoutExit(e);
                callFailed(exception);
                if (this.callback != null) {
                    this.callback.onFailure(RealLinkCall.this, exception);
                }
            } finally {
                // Runs on every outcome, including callback failures, so the dispatcher always
                // sees the call finish.
                coreLinkClient.dispatcher().finished(this);
                finish();
            }
        }
    }
}
