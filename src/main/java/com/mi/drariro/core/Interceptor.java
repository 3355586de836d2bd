/*
 * Turns a Chain's request into a Response; the Chain exposes the call, client, listener and
 * timeout, and proceed passes a request onward.
 */
package com.mi.drariro.core;

import java.io.IOException;

/**
 * 拦截器，用于拦截请求
 */
public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        LinkCall call();

        ICoreLinkClient client();

        LinkEventListener eventListener();

        Request request();

        Response proceed(Request request) throws IOException;

        int timeout();

        void updateTimeout(int newTimeout);
    }
}
