/*
 * Adapts FutureTask to ICompletable so a result or failure can be pushed in from outside.
 * FutureTask's set and setException are protected, and this subclass reaches them through
 * completed and exception. The query and cancel methods forward to FutureTask's own methods.
 */
package com.mi.drariro.core.completable;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future task compat.
 *
 * @param <V> the type parameter
 */
public class CompletableFutureTask<V> extends FutureTask<V> implements ICompletable<V> {

    /**
     * 构造函数.
     */
    @SuppressWarnings("unchecked")
    public CompletableFutureTask() {
        // The wrapped callable returns null, so if run() is ever invoked before an explicit
        // completion, the task completes with a null result.
        super(new Callable() {

            @Override
            public Object call() throws Exception {

                return null;
            }
        });
    }

    /**
     * 构造函数.
     *
     * @param runnable the runnable
     * @param result   the result
     */
    public CompletableFutureTask(Runnable runnable, V result) {
        // Running this task completes it with the given result, unless it was already completed
        // through completed, exception or cancel.
        super(runnable, result);
    }

    @Override
    public boolean cancelCompat(boolean mayInterrupt) {
        return cancel(mayInterrupt);
    }

    /**
     * FutureTask ignores set once the task is done, so a completion arriving after cancel or
     * exception has no effect.
     */
    @Override
    public void completed(V response) {
        set(response);
    }

    @Override
    public void exception(Exception exception) {
        setException(exception);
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
