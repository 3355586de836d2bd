package app.drariro.net;

import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.connection.ICoreConnection;
import com.mi.drariro.core.exception.ErrorCode;
import com.mi.drariro.core.exception.InterceptorException;
import com.mi.drariro.core.utils.CoreUtils;

import java.io.IOException;

/**
 * Opens a short connection's link for the request when it is closed, for example after the idle
 * close; ConnectInterceptor then waits for that connect. Long connections are left to their
 * own reconnects, and a link closed by the user stays closed.
 */
public class ShortConnRequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Any other client type fails the call before anything is sent.
        if (!(chain.client() instanceof CoreLinkClient)) {
            throw new InterceptorException(ErrorCode.INTERCEPTOR_ERROR, "ShortConnRequestInterceptor:chain.client() type illegal,please check code.");
        }
        CoreLinkClient client = (CoreLinkClient) chain.client();
        ICoreConnection connection = client.getCoreConnection();
        // Checked before the state, so a link the user closed fails the call rather than being
        // reopened.
        if (connection.isDisconnectedProactive()) {
            throw CoreUtils.safeProactiveException(true, null);
        }
        int state = connection.getCurrentState();
        // The state is read once. A link already connecting or connected gets no second connect.
        if (!client.isLongConnection() && state != ICoreConnection.CONNECTING && state != ICoreConnection.CONNECTED) {
            client.connect(false);
        }
        return chain.proceed(chain.request());
    }
}
