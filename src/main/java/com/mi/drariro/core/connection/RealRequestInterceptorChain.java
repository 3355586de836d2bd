/*
 * Passes a request down an ordered list of interceptors. Each proceed call hands the interceptor
 * at the current index a new chain for the next index, so an interceptor may replace the request
 * before calling proceed on it. Copies share the call, listener and list, and take the client and
 * timeout as they are at copy time; the index and request belong to each copy. A null result from
 * any interceptor becomes an INTERCEPTOR_ERROR CoreException.
 */
package com.mi.drariro.core.connection;

import com.mi.drariro.core.ICoreLinkClient;
import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.core.Request;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.exception.ErrorCode;

import java.io.IOException;
import java.util.List;

/**
 * Description: 责任链模式
 */
public class RealRequestInterceptorChain implements Interceptor.Chain {

    public final RealLinkCall call;
    /**
     * Volatile so interceptors on other threads read the latest value; it only ever decreases,
     * through updateTimeout.
     */
    private volatile int timeout;

    /**
     * Can be swapped through updateClient; chains copied afterwards take the new client.
     */
    private volatile ICoreLinkClient mCoreLinkClient;
    private final Request request;
    private final List<Interceptor> interceptors;
    private final int index;

    private final LinkEventListener eventListener;

    public RealRequestInterceptorChain(RealLinkCall call, Request request, ICoreLinkClient coreLinkClient, LinkEventListener eventListener, List<Interceptor> interceptors, int index, int timeout) {
        this.call = call;
        this.request = request;
        this.mCoreLinkClient = coreLinkClient;
        this.interceptors = interceptors;
        this.index = index;
        this.timeout = timeout;
        this.eventListener = eventListener;
    }

    /**
     * The new chain takes this chain's timeout and client at the moment of copying, so a later
     * update on this chain does not reach chains already made.
     */
    private RealRequestInterceptorChain copy(int index, Request request) {
        return new RealRequestInterceptorChain(this.call, request, this.mCoreLinkClient, this.eventListener, this.interceptors, index, this.timeout);
    }


    @Override
    public LinkCall call() {
        return call;
    }

    @Override
    public ICoreLinkClient client() {
        return mCoreLinkClient;
    }

    @Override
    public LinkEventListener eventListener() {
        return eventListener;
    }

    @Override
    public Response proceed(Request request) throws IOException {
        // Reaching past the end means the last interceptor called proceed instead of producing a
        // response.
        if (this.index >= interceptors.size()) {
            throw new AssertionError();
        }

        int currentIndex = this.index;
        // The next chain is built before the current interceptor runs, and that interceptor
        // receives it as its chain.
        RealRequestInterceptorChain next = copy(currentIndex + 1, request);
        //从链中获取当前拦截器
        Interceptor interceptor = interceptors.get(currentIndex);
        Response response = interceptor.intercept(next);
        if (response == null) {
            throw new CoreException(ErrorCode.INTERCEPTOR_ERROR, "interceptor:" + interceptor + " returned is null.");
        }
        return response;
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public int timeout() {
        return this.timeout;
    }

    public void updateClient(ICoreLinkClient client) {
        synchronized (this) {
            this.mCoreLinkClient = client;
        }
    }

    @Override
    public void updateTimeout(int timeout) {
        // Only shortens the timeout. Example: with 15000 current, 5000 gives 5000 and 20000 is
        // ignored; -3 passes the check and is clamped to 0.
        if (timeout < this.timeout) {
            synchronized (this) {
                this.timeout = Math.max(timeout, 0);
            }
        }
    }
}
