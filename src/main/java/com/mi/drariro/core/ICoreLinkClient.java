/*
 * Describes a link client: it creates LinkCall objects from Requests and exposes what those calls
 * rely on, namely the dispatcher, configured host and port, request timeout, connected address,
 * call listener, request converter, interceptors and event listener factories.
 */
package com.mi.drariro.core;

import com.mi.drariro.core.connection.Dispatcher;
import com.mi.drariro.core.connection.ICallEventListener;
import com.mi.drariro.core.connection.IRequestDataConverter;

import java.util.List;

public interface ICoreLinkClient {
    Dispatcher dispatcher();

    LinkCall newCall(Request request);

    LinkCall newCall(Request request, boolean isInternal);

    LinkCall newCall(Request request, boolean isInternal, boolean asynchronous);

    int getId();

    String getHost();

    int getPort();

    int getRequestTimeout();

    String getConnectedIp();

    int getConnectedPort();

    ICallEventListener getCallEventListener();

    IRequestDataConverter getRequestDataConverter();

    List<Interceptor> getInterceptors();

    List<LinkEventListener.Factory> eventListenerFactories();
}
