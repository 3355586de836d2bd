/*
 * Makes sure the client's connection is usable before passing the request on. If the connection is
 * in state 1 and not yet connected, it blocks until that attempt ends or the timeout runs out.
 * Time spent here is subtracted from the chain's timeout, so later interceptors get only what is
 * left.
 */
package app.drariro.net;

import android.os.SystemClock;

import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.connection.ICoreConnection;
import com.mi.drariro.core.exception.CallTimeoutException;
import com.mi.drariro.core.exception.ConnectFailException;
import com.mi.drariro.core.exception.ErrorCode;
import com.mi.drariro.core.exception.InterceptorException;
import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.log.DrariRoLog;

import java.io.IOException;

public class ConnectInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        if (!(chain.client() instanceof CoreLinkClient)) {
            throw new InterceptorException(ErrorCode.INTERCEPTOR_ERROR, "ConnectInterceptor:chain.client() type illegal,please check code.");
        }
        CoreLinkClient client = (CoreLinkClient) chain.client();
        long startElapsedRealtime = SystemClock.elapsedRealtime();
        int remainingTimeout = chain.timeout();
        // Nothing left of the budget fails as a connect timeout before any wait.
        if (remainingTimeout <= 0) {
            throw new CallTimeoutException(ErrorCode.CONNECT_TIMEOUT, "ConnectInterceptor:start waiting timeout.");
        }
        ICoreConnection connection = client.getCoreConnection();
        if (connection.isDisconnectedProactive()) {
            throw CoreUtils.safeProactiveException(true, null);
        }
        // Only state 1 is waited for; any other unconnected state is passed on without waiting.
        if (!connection.isConnected() && connection.getCurrentState() == 1) {
            chain.eventListener().connectStart(chain.call());
            DrariRoLog.get(client.getId()).i("ConnectInterceptor", "intercept...need waiting for connect.");
            if (!client.getCoreConnection().waitForConnect(remainingTimeout)) {
                long now = SystemClock.elapsedRealtime();
                // The budget is cut before throwing as well as on success.
                chain.updateTimeout((int) (remainingTimeout - (now - startElapsedRealtime)));
                throw new ConnectFailException(ErrorCode.CONNECT_ERROR, "ConnectInterceptor:connect failed.");
            }
            chain.eventListener().connectSuccess(chain.call());
        }
        long now = SystemClock.elapsedRealtime();
        // Example: 5000 ms at the start and 800 ms spent waiting leaves 4200 ms for the next
        // interceptor.
        chain.updateTimeout((int) (remainingTimeout - (now - startElapsedRealtime)));
        return chain.proceed(chain.request());
    }
}
