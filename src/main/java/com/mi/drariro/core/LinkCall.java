/*
 * One request's call, run synchronously by execute or asynchronously by enqueue with a
 * LinkCallback, with cancel and state queries.
 */
package com.mi.drariro.core;

import com.mi.drariro.core.exception.CoreException;

public interface LinkCall {

    int getTimeout();

    String uuid();

    void cancel();

    Request request();

    Response execute() throws CoreException;

    void enqueue(LinkCallback callback);

    boolean isCanceled();

    boolean isExecuted();

    boolean isInternal();

    boolean isFinished();
}
