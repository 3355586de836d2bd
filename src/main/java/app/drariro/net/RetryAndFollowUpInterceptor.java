package app.drariro.net;

import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.Response;

import java.io.IOException;

/**
 * Ends the retry and follow-up stage of a call and reports how it ended. A call's send and reply
 * can complete only once (CallServerInterceptor), so the request goes down the chain once.
 */
public class RetryAndFollowUpInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response;
        // Only IO and runtime exceptions report the failure, and the same exception is then
        // rethrown. An Error reports neither event.
        try {
            response = chain.proceed(chain.request());
        } catch (IOException | RuntimeException e) {
            chain.eventListener().retryAndFlowUpFailed(chain.call());
            throw e;
        }
        chain.eventListener().retryAndFlowUpEnd(chain.call());
        return response;
    }
}
