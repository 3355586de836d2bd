/*
 * Runs messages on a dedicated, named Android HandlerThread: the constructor starts the thread and
 * binds a Handler to its Looper, and each message is passed to the subclass's processMessage. A
 * volatile isQuiet flag, set by destroy or destroySafely, makes later post, send and remove calls
 * return early instead of reaching the Handler.
 */
package com.mi.drariro.sdk.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public abstract class CustomHandlerThread {
    public HandlerThread mHandlerThread;
    public Handler mHandler;
    private volatile boolean isQuiet;

    public CustomHandlerThread(String name) {
        this(name, Process.THREAD_PRIORITY_DEFAULT);
    }

    public CustomHandlerThread(String name, int priority) {
        mHandlerThread = new HandlerThread(name, priority);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Exceptions from processMessage are caught and printed, so one failing
                    // message does not end the looper thread.
                    processMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        synchronized (this) {
            isQuiet = false;
        }
    }

    public void destroy() {
        if (isQuiet) return;
        synchronized (this) {
            isQuiet = true;
        }
        // quit drops all pending messages, whereas destroySafely's quitSafely first lets messages
        // that are already due run.
        mHandlerThread.quit();
    }

    public void destroySafely() {
        if (isQuiet) return;
        synchronized (this) {
            isQuiet = true;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
    }

    public synchronized Handler getHandler() {
        return mHandler;
    }

    public HandlerThread getHandlerThread() {
        return mHandlerThread;
    }

    public Looper getLooper() {
        return mHandlerThread.getLooper();
    }

    public synchronized Message obtainMessage() {
        return mHandler.obtainMessage();
    }

    final public synchronized boolean post(Runnable r) {
        // Returns false once destroyed, so callers can tell a dropped Runnable from a queued one.
        if (isQuiet) return false;
        return mHandler.post(r);
    }

    final public synchronized boolean postDelayed(Runnable r, long delayMills) {
        if (isQuiet) return false;
        return mHandler.postDelayed(r, delayMills);
    }

    public synchronized void removeMessage(int what) {
        if (isQuiet) return;
        mHandler.removeMessages(what);
    }

    public synchronized void removeMessage(int what, Object object) {
        if (isQuiet) return;
        mHandler.removeMessages(what, object);
    }

    public synchronized void sendMessage(Message m) {
        if (isQuiet) return;
        mHandler.sendMessage(m);
    }

    public synchronized void sendMessageDelayed(Message m, long delayMills) {
        if (isQuiet) return;
        mHandler.sendMessageDelayed(m, delayMills);
    }

    public void setHandler(Handler handler) {
        if (handler != null) {
            // A replacement Handler must share this thread's Looper; a null argument is ignored,
            // and post, send and remove then keep using the current mHandler.
            if (handler.getLooper() != getLooper()) {
                throw new IllegalArgumentException("Looper对象不一致，请使用CustomHandlerThread.getLooper()构造Handler对象");
            }
            mHandler = handler;
        }
    }

    /**
     * 处理消息
     *
     * @param msg message
     */
    public abstract void processMessage(Message msg);
}
