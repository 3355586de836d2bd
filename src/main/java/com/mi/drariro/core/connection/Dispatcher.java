package com.mi.drariro.core.connection;

import com.mi.drariro.core.LinkCall;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Policy on when async requests are executed.
 * <p>
 * Each dispatcher uses an {@link ExecutorService} to run calls internally. If you supply your own executor, it should
 * be able to run the configured maximum number of calls concurrently.
 */
public final class Dispatcher {
    /**
     * Caps only concurrent non-internal async calls; internal and sync calls are not limited.
     */
    private int   mMaxRequests = 64;
    /** Executes calls. Created lazily. */
    private ExecutorService mExecutorService;

    private Runnable        mIdleCallback;
    private ExecutorService mInternalExecutorService;

    /** Ready async calls in the order they'll be run. */
    private final ArrayDeque<RealLinkCall.CallbackRunnable> mReadyAsyncCalls         = new ArrayDeque<>();
    private final ArrayDeque<RealLinkCall.CallbackRunnable> mReadyInternalAsyncCalls = new ArrayDeque<>();

    /** Running asynchronous calls. Includes canceled calls that haven't finished yet. */
    private final ArrayDeque<RealLinkCall.CallbackRunnable> mRunningAsyncCalls         = new ArrayDeque<>();
    private final ArrayDeque<RealLinkCall.CallbackRunnable> mRunningInternalAsyncCalls = new ArrayDeque<>();

    /** Running synchronous calls. Includes canceled calls that haven't finished yet. */
    private final ArrayDeque<RealLinkCall> mRunningSyncCalls = new ArrayDeque<>();

    public Dispatcher() {
    }

    public Dispatcher(ExecutorService executorService) {
        this.mExecutorService = executorService;
    }

    private ExecutorService createExecutorService(final String namePrefix) {
        // No core threads, unbounded max and a SynchronousQueue: every task without an idle thread
        // gets a new one, and idle threads die after 60 seconds.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                                      new ThreadFactory() {
                                          private final AtomicInteger threadNumber = new AtomicInteger(1);

                                          @Override
                                          public Thread newThread(Runnable r) {
                                              // incrementAndGet starts numbering at 2, e.g.
                                              // call-thread-2 for the first thread.
                                              return new Thread(r, namePrefix + threadNumber.incrementAndGet());
                                          }
                                      });
    }

    /**
     * Moves ready calls to the running queues and dispatches them.
     *
     * @return whether any call is running
     */
    private boolean promoteAndExecute() {
        List<RealLinkCall.CallbackRunnable> executableCalls = new ArrayList<>();
        boolean                             isRunning;
        // Queues are moved under the lock, but dispatch happens after it is released so executor
        // work never runs while holding this monitor.
        synchronized (this) {
            for (Iterator<RealLinkCall.CallbackRunnable> i = mReadyAsyncCalls.iterator(); i.hasNext(); ) {
                RealLinkCall.CallbackRunnable asyncCall = i.next();

                // Stops at the first call over capacity, so order of mReadyAsyncCalls is
                // preserved.
                if (mRunningAsyncCalls.size() >= mMaxRequests) {
                    break; // Max capacity.
                }
                i.remove();
                executableCalls.add(asyncCall);
                mRunningAsyncCalls.add(asyncCall);
            }

            // Internal calls skip the mMaxRequests check and are all promoted at once.
            for (Iterator<RealLinkCall.CallbackRunnable> i = mReadyInternalAsyncCalls.iterator(); i.hasNext(); ) {
                RealLinkCall.CallbackRunnable asyncCall = i.next();
                i.remove();
                executableCalls.add(asyncCall);
                mRunningInternalAsyncCalls.add(asyncCall);
            }

            // Counted inside the lock so it matches the queues just updated.
            isRunning = runningCallsCount() > 0;
        }

        for (RealLinkCall.CallbackRunnable asyncCall : executableCalls) {
            // Internal calls run on their own executor so they are not starved by ordinary calls.
            if (asyncCall.call.internal) {
                asyncCall.dispatch(getInternalExecutorService());
            } else {
                asyncCall.dispatch(getExecutorService());
            }
        }

        return isRunning;
    }

    /**
     * Cancel all queued and running calls. Calls in progress may be hard to cancel.
     */
    public synchronized void cancelAll() {
        // Ready internal calls are not cancelled here; they are promoted right after enqueue so
        // they rarely wait there.
        for (RealLinkCall.CallbackRunnable asyncCall : mReadyAsyncCalls) {
            asyncCall.call.cancel();
        }

        for (RealLinkCall.CallbackRunnable asyncCall : mRunningAsyncCalls) {
            asyncCall.call.cancel();
        }

        for (RealLinkCall.CallbackRunnable asyncCall : mRunningInternalAsyncCalls) {
            asyncCall.call.cancel();
        }

        for (RealLinkCall call : mRunningSyncCalls) {
            call.cancel();
        }
    }

    /**
     * Enqueues an asynchronously-executed call.
     */
    public void enqueue(RealLinkCall.CallbackRunnable asyncCall) {
        // Only enqueues under the lock; promotion runs afterwards outside it.
        synchronized (this) {
            if (asyncCall.call.internal) {
                mReadyInternalAsyncCalls.add(asyncCall);
            } else {
                mReadyAsyncCalls.add(asyncCall);
            }
        }
        promoteAndExecute();
    }

    /**
     * Marks a synchronous call as in-flight.
     */
    public void executed(RealLinkCall call) {
        synchronized (this) {
            mRunningSyncCalls.add(call);
        }
    }

    /**
     * Signals completion of an asynchronous call.
     */
    public void finished(RealLinkCall.CallbackRunnable call) {
        // Must route to the same queue the call was put in by internal, or the remove in finished
        // does nothing.
        if (call.call.internal) {
            finished(mRunningInternalAsyncCalls, call);
        } else {
            finished(mRunningAsyncCalls, call);
        }
    }

    /**
     * Signals completion of a synchronous call.
     */
    public void finished(RealLinkCall call) {
        finished(mRunningSyncCalls, call);
    }

    /**
     * Returns the executor for calls, creating it lazily.
     */
    public synchronized ExecutorService getExecutorService() {
        if (mExecutorService == null) {
            mExecutorService = createExecutorService("call-thread-");
        }
        return mExecutorService;
    }

    /**
     * Returns the executor for internal calls, creating it lazily.
     */
    public synchronized ExecutorService getInternalExecutorService() {
        if (mInternalExecutorService == null) {
            mInternalExecutorService = createExecutorService("in-call-thread-");
        }
        return mInternalExecutorService;
    }

    /**
     * Returns a snapshot of the calls currently awaiting execution.
     */
    public synchronized List<LinkCall> queuedCalls() {
        List<LinkCall> result = new ArrayList<>(mReadyAsyncCalls.size());
        for (RealLinkCall.CallbackRunnable asyncCall : mReadyAsyncCalls) {
            result.add(asyncCall.call);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns a snapshot of the calls currently being executed.
     */
    public synchronized List<LinkCall> runningCalls() {
        List<LinkCall> result = new ArrayList<>(
                mRunningSyncCalls.size() + mRunningAsyncCalls.size() + mRunningInternalAsyncCalls.size());
        for (RealLinkCall.CallbackRunnable asyncCall : mRunningAsyncCalls) {
            result.add(asyncCall.call);
        }
        for (RealLinkCall.CallbackRunnable asyncCall : mRunningInternalAsyncCalls) {
            result.add(asyncCall.call);
        }
        result.addAll(mRunningSyncCalls);
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns the number of running calls.
     */
    public synchronized int runningCallsCount() {
        return mRunningAsyncCalls.size() + mRunningInternalAsyncCalls.size() + mRunningSyncCalls.size();
    }

    /**
     * Set a callback to be invoked each time the dispatcher becomes idle (when the number of running calls returns to
     * zero).
     */
    public synchronized void setIdleCallback(Runnable idleCallback) {
        this.mIdleCallback = idleCallback;
    }

    /**
     * Values below 1 are rejected before the limit changes.
     */
    public void setMaxRequests(int maxRequests) {
        if (maxRequests < 1) {
            throw new IllegalArgumentException("maxRequests must be >=1.");
        }
        synchronized (this) {
            this.mMaxRequests = maxRequests;
        }
        // Raising the limit may let waiting calls start right away.
        promoteAndExecute(); // May have increased the limit.
    }

    public synchronized void shutdownAllExecutors(boolean isNow) {
        if(mInternalExecutorService != null) {
            if(isNow) {
                mInternalExecutorService.shutdownNow();
            } else {
                mInternalExecutorService.shutdown();
            }
            // Clearing the reference means the next getter creates a fresh executor, so calls
            // dispatched after shutdown still run.
            mInternalExecutorService = null;
        }

        if(mExecutorService != null) {
            if(isNow) {
                mExecutorService.shutdownNow();
            } else {
                mExecutorService.shutdown();
            }
            mExecutorService = null;
        }
    }

    private <T> void finished(Deque<T> calls, T call) {
        Runnable idleCallback;
        synchronized (this) {
            // Removing a call not present is a no-op, so a duplicate finished still promotes and
            // may fire the idle callback again.
            calls.remove(call);
            idleCallback = mIdleCallback;
        }

        // Finishing frees a slot, so waiting calls are promoted before deciding whether the
        // dispatcher is idle.
        boolean isRunning = promoteAndExecute();

        if (!isRunning && idleCallback != null) {
            // Runs outside the lock on the thread that finished the last call.
            idleCallback.run();
        }
    }
}
