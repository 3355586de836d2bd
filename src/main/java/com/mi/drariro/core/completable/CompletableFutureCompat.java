/*
 * Exposes a Future whose result is pushed in by hand through complete or completeExceptionally
 * rather than computed by a task. On API 24 and above it is backed by a CompletableFuture
 * subclass, below that by a FutureTask subclass. Every Future method forwards to the ICompletable
 * chosen in the constructor, so callers get the same blocking and cancel behavior on either
 * backend.
 */
package com.mi.drariro.core.completable;

import android.os.Build;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future 工具类，类似 {@link java.util.concurrent.CompletableFuture} 的使用方法.
 *
 * @param <T> the type parameter
 */
public class CompletableFutureCompat<T> implements Future<T> {

    private final ICompletable<T> mCompletable;

    public CompletableFutureCompat() {
        // The backend is picked once per instance and held in a final field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mCompletable = new CompletableFutureV24<>();
        } else {
            mCompletable = new CompletableFutureTask<>();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return mCompletable.cancelCompat(mayInterruptIfRunning);
    }

    /**
     * 设置结果.
     *
     * @param value T
     */
    public void complete(T value) {
        mCompletable.completed(value);
    }

    /**
     * Complete exceptionally.
     *
     * @param ex the ex
     */
    public void completeExceptionally(Exception ex) {
        // With either backend, only the first of complete, completeExceptionally or cancel takes
        // effect; later calls are ignored.
        mCompletable.exception(ex);
    }

    @Override
    public T get() throws ExecutionException, InterruptedException {
        // Blocks until completed; an exceptional completion surfaces as an ExecutionException
        // whose cause is the exception given to completeExceptionally.
        return mCompletable.getCompat();
    }

    @Override
    public boolean isCancelled() {
        return mCompletable.isCancelledCompat();
    }

    @Override
    public boolean isDone() {
        return mCompletable.isDoneCompat();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        return mCompletable.getCompat(timeout, unit);
    }
}
