/*
 * Defines the completion and query methods that both the CompletableFuture-based and the
 * FutureTask-based backends implement. CompletableFutureCompat forwards every Future call to this
 * interface, so it does not need to know which backend it holds.
 */
package com.mi.drariro.core.completable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 补充 {@link java.util.concurrent.Future} 方法的接口.
 * @param <T> 泛型.
 */
public interface ICompletable<T> {
    boolean cancelCompat(boolean mayInterrupt);

    void completed(T response);

    void exception(Exception exception);

    T getCompat() throws ExecutionException, InterruptedException;

    T getCompat(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException;

    boolean isCancelledCompat();

    boolean isDoneCompat();
}
