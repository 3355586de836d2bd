/*
 * Sends one call through the connection's call dispatcher, then blocks on two futures: first until
 * the write finishes, then, if the request expects a reply, until the response arrives. One
 * timeout budget from chain.timeout() covers both waits, and the time spent sending is subtracted
 * before the response wait. Each way a wait can end badly is mapped to a CoreException subclass
 * with a write or read error code. intercept only reads the futures and counters; it never
 * completes or updates them itself.
 */
package app.drariro.net;

import android.os.SystemClock;

import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.completable.CompletableFutureCompat;
import com.mi.drariro.core.connection.ICoreCallDispatcher;
import com.mi.drariro.core.connection.ICoreConnection;
import com.mi.drariro.core.connection.RealLinkCall;
import com.mi.drariro.core.exception.CallTimeoutException;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.exception.ErrorCode;
import com.mi.drariro.core.exception.InterceptorException;
import com.mi.drariro.core.utils.CoreUtils;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public class CallServerInterceptor implements Interceptor {

    /**
     * Byte counts passed to responseDataEnd once a response arrives; intercept only reads them.
     */
    public final AtomicLong sentCount = new AtomicLong(0L);
    public final AtomicLong receivedCount = new AtomicLong(0L);

    /**
     * Holds the send outcome. intercept waits on it for up to the whole timeout, and an
     * exceptional completion becomes a WRITE_ERROR.
     */
    public final CompletableFutureCompat<Boolean> sendDone = new CompletableFutureCompat<>();
    /**
     * Holds the reply. It is awaited only when the request needs a response, and only for the time
     * left after sending; failures map to READ_ERROR and running out of time maps to READ_TIMEOUT.
     */
    public final CompletableFutureCompat<Response> responseFuture = new CompletableFutureCompat<>();

    /** The connection the call was handed to; its dispatcher forgets the call when it ends. */
    public volatile ICoreConnection connection;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // The cast below needs a CoreLinkClient, so any other client fails before any time is
        // measured or events are fired.
        if (!(chain.client() instanceof CoreLinkClient)) {
            throw new InterceptorException(ErrorCode.INTERCEPTOR_ERROR, "CallServerInterceptor:chain.client() type illegal,please check code.");
        }
        CoreLinkClient client = (CoreLinkClient) chain.client();
        // Start of the shared budget; elapsedRealtime is monotonic, so wall-clock changes don't
        // shorten or stretch the waits.
        long startElapsedRealtime = SystemClock.elapsedRealtime();
        int initialTimeout = chain.timeout();
        // A budget already used up by earlier interceptors (zero or negative) fails as a write
        // timeout before anything is sent.
        if (initialTimeout <= 0) {
            throw new CallTimeoutException(ErrorCode.WRITE_TIMEOUT, "CallServerInterceptor:start send timeout.");
        }
        ICoreConnection connection = client.getCoreConnection();
        boolean needResponse = chain.request().isNeedResponse();
        // A call on a connection that was disconnected manually fails at once instead of being
        // dispatched.
        if (connection.isDisconnectedProactive()) {
            throw CoreUtils.safeProactiveException(true, null);
        }
        chain.eventListener().requestDataStart(chain.call());
        ICoreCallDispatcher dispatcher = connection.getCallDispatcher();
        if (dispatcher == null) {
            throw new CoreException(ErrorCode.WRITE_ERROR, "CallServerInterceptor: callDispatcher is null");
        }
        // Recorded before send, so the call's connection is already known by the time the
        // dispatcher holds the call.
        this.connection = connection;
        // With CoreCallDispatcher, this registers the call under its seqId when a reply is
        // expected, then hands it to the sender.
        dispatcher.send(connection, (RealLinkCall) chain.call());
        try {
            Boolean sent = sendDone.get(initialTimeout, TimeUnit.MILLISECONDS);
            chain.eventListener().requestDataEnd(chain.call());
            // Requests without a reply end here. The response events still fire, with zero byte
            // counts, and the returned Response has null seqId and data and false as its last
            // argument.
            if (!needResponse) {
                chain.eventListener().responseDataStart(chain.call(), initialTimeout);
                Response noResponse = new Response(null, null, null, false);
                chain.eventListener().responseDataEnd(chain.call(), 0L, 0L);
                return noResponse;
            }
        } catch (ExecutionException e) {
            throw CoreUtils.safeException(ErrorCode.WRITE_ERROR, e.getCause());
        } catch (InterruptedException e) {
            throw new CoreException(ErrorCode.INTERRUPTED_ERROR, "CallServerInterceptor:interrupted,may be active interruption.");
        } catch (TimeoutException e) {
            throw new CoreException(ErrorCode.WRITE_TIMEOUT, "CallServerInterceptor:send call timeout.");
        }
        // Example: a 5000 ms budget with 1200 ms spent sending leaves 3800 ms for the reply; if
        // sending used all of it, this fails as a write timeout instead of waiting zero.
        long remainingTimeout = initialTimeout - (SystemClock.elapsedRealtime() - startElapsedRealtime);
        if (remainingTimeout <= 0) {
            throw new CallTimeoutException(ErrorCode.WRITE_TIMEOUT, "CallServerInterceptor:send call timeout.");
        }
        // The event gets the initial timeout, not the remaining one.
        chain.eventListener().responseDataStart(chain.call(), initialTimeout);
        try {
            Response response = responseFuture.get(remainingTimeout, TimeUnit.MILLISECONDS);
            chain.eventListener().responseDataEnd(chain.call(), sentCount.get(), receivedCount.get());
            return response;
        } catch (ExecutionException e) {
            // The future's wrapped cause is unwrapped, so the original failure reaches the caller
            // as a READ_ERROR.
            throw CoreUtils.safeException(ErrorCode.READ_ERROR, e.getCause());
        } catch (InterruptedException e) {
            throw new CoreException(ErrorCode.INTERRUPTED_ERROR, "CallServerInterceptor:interrupted,may be active interruption.");
        } catch (TimeoutException e) {
            throw new CallTimeoutException(ErrorCode.READ_TIMEOUT, "CallServerInterceptor:waiting for response timeout.");
        }
    }
}
