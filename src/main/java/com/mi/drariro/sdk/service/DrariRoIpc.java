/*
 * Process-wide static client for the IDrariRoServer binder. bind starts the connection through
 * CONNECTION, whose onServiceConnected stores the proxy, wakes threads waiting on mLock and sends
 * queued async requests. Async sends made while unbound go into a DelayQueue keyed by each
 * request's timeout; if binding has not happened when a timeout runs out, the consumer thread runs
 * the task and it fails through the callback. Sync sends instead block on mLock for up to their
 * timeout. All state is static, so every caller in the process shares one binding, one queue and
 * one consumer thread.
 */
package com.mi.drariro.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.mi.drariro.core.connection.io.BaseLoopThread;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.AsyncCallback;
import com.mi.drariro.sdk.Call;
import com.mi.drariro.sdk.Callback;
import com.mi.drariro.sdk.IDrariRoServer;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.consts.DrariRoConsts;
import com.mi.drariro.sdk.exception.ResponseException;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Client side of the binder link to DrariRoIpcService; requests made before binding are queued or
 * waited on up to a timeout.
 */
@Deprecated
public class DrariRoIpc {

    private final static String TAG = "DrariRoIpc";

    /**
     * Volatile so that the unlocked null checks in the send paths see a proxy set under mLock on
     * another thread.
     */
    private static volatile IDrariRoServer sDrariRoServer;
    private final static Object mLock = new Object();

    /**
     * A task can be taken only after its deadline passes, so the consumer thread runs each task at
     * its timeout and never earlier.
     */
    private static final DelayQueue<AsyncRunnable> sDelayQueue = new DelayQueue<>();
    private static volatile DelayConsumerThread sDelayConsumerThread = null;

    public final static ServiceConnection CONNECTION = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mLock) {
                sDrariRoServer = IDrariRoServer.IDrariRoServerStub.asInterface(service);
                mLock.notifyAll();
            }
            // Sends queued tasks whose delay has not yet run out. The delay thread stops first, so
            // a task queued later starts a new one; each task is taken out of the queue before it
            // runs, so no thread sends it twice.
            releaseDelayThread();
            for (AsyncRunnable runnable : sDelayQueue) {
                if (runnable != null && sDelayQueue.remove(runnable)) {
                    runnable.run();
                }
            }

            DrariRoLog.get(0).i(TAG, "onServiceConnected...thread:" + Thread.currentThread() + ",pid:" + android.os.Process.myPid());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mLock) {
                // After a disconnect, later sends queue or wait again until a new connection
                // arrives.
                sDrariRoServer = null;
            }
        }
    };

    public static <T extends DrariRoIpcService> void bind(Context context, Class<T> service) {
        Intent intent = new Intent(context, service);
        // BIND_AUTO_CREATE starts the service if needed; the proxy arrives later in
        // onServiceConnected, not when this call returns.
        context.bindService(intent, CONNECTION, Context.BIND_AUTO_CREATE);
        DrariRoLog.get(0).i(TAG, "DrariRoIpcService bind.");
    }

    /**
     * Synchronized on the class, so concurrent senders start at most one consumer thread.
     */
    private synchronized static void ensureDelayThread() {
        if (sDelayConsumerThread == null) {
            sDelayConsumerThread = new DelayConsumerThread();
            sDelayConsumerThread.start();
        }
    }

    /**
     * Stops the current consumer and clears the field so the next queued send starts a fresh one;
     * tasks left in the queue stay there.
     */
    private synchronized static void releaseDelayThread() {
        if (sDelayConsumerThread != null) {
            sDelayConsumerThread.stop();
            sDelayConsumerThread = null;
        }
    }

    public static void sendAsync(PacketData packetData, Callback callback) {
        // While unbound, the request is queued for up to 1000 ms.
        sendAsync(packetData, 1000, callback);
    }

    /**
     * Fails with -1020 when not bound or when the binder call fails; responses or errors that are
     * null are dropped without calling the callback.
     */
    private static void sendAsyncImmediately(PacketData packetData, Callback callback) {
        if (sDrariRoServer == null) {
            if (callback != null) {
                callback.onFailure(new DrariRoIpcCall(), new ResponseException(DrariRoConsts.CODE_RESPONSE_ERROR, "DrariRoServer is null."));
            }
            return;
        }

        try {
            // The stub's callbacks arrive from the service side, and each is forwarded with a new
            // DrariRoIpcCall.
            sDrariRoServer.sendAsync(packetData, new AsyncCallback.AsyncCallbackStub() {
                @Override
                public void onResponse(PacketData response) throws RemoteException {
                    if (response != null) {
                        if (callback != null) {
                            callback.onResponse(new DrariRoIpcCall(), response);
                        }
                    }
                }

                @Override
                public void onFailure(ResponseException e) throws RemoteException {
                    if (e != null) {
                        if (callback != null) {
                            callback.onFailure(new DrariRoIpcCall(), e);
                        }
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(new DrariRoIpcCall(), new ResponseException(DrariRoConsts.CODE_RESPONSE_ERROR, e.toString()));
            }
        }
    }

    public static PacketData sendSync(PacketData packetData) {
        return sendSync(packetData, 1000);
    }

    /**
     * Returns null when unbound, when packetData is null, or when the binder call throws.
     */
    private static PacketData sendSyncImmediately(PacketData packetData) {
        PacketData packetDataRet = null;
        if (sDrariRoServer != null && packetData != null) {
            try {
                packetDataRet = sDrariRoServer.sendSync(packetData);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return packetDataRet;
    }

    public static void unbind(Context context) {
        context.unbindService(CONNECTION);
        // Requests after the unbind queue or fail instead of reaching the released binder.
        synchronized (mLock) {
            sDrariRoServer = null;
        }
        // Queued async tasks survive the unbind. They run on the next connection, or at their
        // deadline once a later send restarts the consumer.
        releaseDelayThread();
        DrariRoLog.get(0).i(TAG, "DrariRoIpcService unbind.");
    }

    /**
     * Delayed wrapper for one async request; its delay counts down to a deadline, and running it
     * tries sendAsyncImmediately once.
     */
    public static class AsyncRunnable implements Runnable, Delayed {

        private final PacketData mPacketData;
        private final Callback mCallback;
        private final long mTimeout;

        public AsyncRunnable(PacketData packetData, Callback callback, int timeout) {
            mPacketData = packetData;
            mCallback = callback;
            // Absolute deadline on the elapsedRealtime clock: created at 5000 with timeout 1000
            // gives 6000, and getDelay at 5400 reports 600 ms.
            mTimeout = SystemClock.elapsedRealtime() + timeout;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(mTimeout - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
        }

        @Override
        public void run() {
            sendAsyncImmediately(mPacketData, mCallback);
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders by remaining delay so that the queue head has the earliest deadline.
            return (int) (getDelay(TimeUnit.MILLISECONDS) - o.getDelay(TimeUnit.MILLISECONDS));
        }
    }

    public static class DelayConsumerThread extends BaseLoopThread {
        public DelayConsumerThread() {
            super("DelayConsumer", true);
        }

        @Override
        public void onLoop() throws Exception {
            try {
                // take blocks until the earliest task's deadline has passed; an interrupt is only
                // logged.
                AsyncRunnable task = sDelayQueue.take();
                if (task != null) {
                    task.run();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void sendAsync(PacketData packetData, int timeout, Callback callback) {

        // A non-positive timeout means no waiting, so an unbound client fails at once through the
        // callback.
        if (timeout <= 0 && sDrariRoServer == null) {
            DrariRoLog.get(0).i(TAG, "sendSync fail,DrariRoServer is null.");

            if (callback != null) {
                callback.onFailure(new DrariRoIpcCall(), new ResponseException(DrariRoConsts.CODE_RESPONSE_ERROR, "DrariRoServer is null."));
            }
            return;
        }

        if (sDrariRoServer == null) {
            // The task stays queued until onServiceConnected sends it early or the consumer thread
            // runs it at its deadline.
            AsyncRunnable task = new AsyncRunnable(packetData, callback, timeout);
            sDelayQueue.add(task);

            ensureDelayThread();
        } else {
            sendAsyncImmediately(packetData, callback);
        }
    }

    public static PacketData sendSync(PacketData packetData, int timeout) {
        if (timeout <= 0 && sDrariRoServer == null) {
            DrariRoLog.get(0).i(TAG, "sendSync fail,DrariRoServer is null.");

            return null;
        }

        // Checked again under mLock, so a connection that lands between the two checks is not
        // waited for; onServiceConnected sets the proxy and calls notifyAll under the same lock.
        if (sDrariRoServer == null) {
            synchronized (mLock) {
                if (sDrariRoServer == null) {
                    try {
                        // Returns on notifyAll, on timeout or on a spurious wakeup, and an
                        // interrupt is treated like a timeout. With timeout 1000 and binding after
                        // 300 ms, the request goes out at about 300 ms; with no binding, null
                        // comes back after about 1000 ms.
                        mLock.wait(timeout);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (sDrariRoServer == null) {
            return null;
        }

        return sendSyncImmediately(packetData);
    }

    @Deprecated
    public static class DrariRoIpcCall implements Call {

        @Override
        public PacketData execute() throws ResponseException {
            return new PacketData();
        }

        @Override
        public void enqueue(Callback callback) {

        }

        @Override
        public void cancel() {

        }

        @Override
        public boolean isExecuted() {
            return false;
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public PacketData request() {
            return new PacketData();
        }
    }
}
