package com.mi.drariro.core.completable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link CompletableFuture} that implements {@link ICompletable}, used on API 24 and above.
 *
 * @param <V> The result type returned by this CompletableFuture's {@code get} methods
 */
public class CompletableFutureV24<V> extends CompletableFuture<V> implements ICompletable<V> {

    /**
     * Bridges ICompletable onto the platform CompletableFuture, available from API 24 only.
     */
    @Override
    public boolean cancelCompat(boolean mayInterrupt) {
        return cancel(mayInterrupt);
    }

    @Override
    public void completed(V response) {
        complete(response);
    }

    @Override
    public void exception(Exception exception) {
        // get then throws ExecutionException with this exception as its cause.
        completeExceptionally(exception);
    }

    @Override
    public V getCompat() throws ExecutionException, InterruptedException {
        return get();
    }

    @Override
    public V getCompat(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        return get(timeout, unit);
    }

    @Override
    public boolean isCancelledCompat() {

        return isCancelled();
    }

    @Override
    public boolean isDoneCompat() {

        return isDone();
    }
}
