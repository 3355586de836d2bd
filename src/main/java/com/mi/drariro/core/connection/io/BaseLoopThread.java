/*
 * Runs onLoop over and over on a dedicated thread until stop() is called, the thread is
 * interrupted or onLoop throws, then calls onShutdown once. start() and stop() share the object's
 * lock and toggle isStopped, which is also the loop's exit check. The shutdown flag is false only
 * while run() is between its start and the end of onShutdown.
 */
package com.mi.drariro.core.connection.io;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseLoopThread implements Runnable {
    private static final String TAG = "BaseLoopThread";
    private volatile Thread thread = null;
    /**
     * Starts true, goes false when run() begins and true again after onShutdown, so isShutdown()
     * reports whether the thread has fully finished.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean(true);

    /**
     * Guards start() against launching a second thread and is the flag the loop polls to exit.
     */
    private volatile boolean isStopped = true;

    private final String threadName;

    private final boolean isDaemon;


    public BaseLoopThread() {
        threadName = this.getClass().getSimpleName();
        isDaemon = false;
    }

    public BaseLoopThread(String threadName) {
        this(threadName, false);
    }

    public BaseLoopThread(String threadName, boolean isDaemon) {
        this.threadName = threadName;
        this.isDaemon = isDaemon;
    }

    public abstract void onLoop() throws Exception;

    public void onShutdown() throws Exception {
    }

    public String getThreadName() {
        return threadName;
    }

    public boolean isShutdown() {
        return shutdown.get();
    }

    @Override
    public final void run() {
        try {
            shutdown.getAndSet(false);
            // Any Throwable from onLoop leaves the loop and is swallowed here.
            while (!Thread.currentThread().isInterrupted() && !isStopped) {
                this.onLoop();
            }
        } catch (Throwable throwable) {
        }
        // Reached however the loop ended, so cleanup always runs; its errors are swallowed too.
        try {
            this.onShutdown();
        } catch (Throwable throwable) {
        }
        shutdown.getAndSet(true);
    }

    public void start() {
        synchronized(this) {
            // Only a stopped instance starts, so repeated start() calls create a single thread.
            if (this.isStopped) {
                this.thread = new Thread(this, this.threadName);
                if (isDaemon) {
                    this.thread.setDaemon(true);
                }
                this.isStopped = false;
                this.thread.start();
            }

        }
    }

    public void stop() {
        synchronized(this) {
            if (this.thread != null) {
                // Set before the interrupt so the loop check fails even when a blocking call
                // consumes the interrupt flag by throwing InterruptedException.
                this.isStopped = true;
                this.thread.interrupt();
                // Clearing the reference makes a second stop() a no-op.
                this.thread = null;
            }

        }
    }
}
