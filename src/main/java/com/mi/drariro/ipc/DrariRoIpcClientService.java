/*
 * Exposes a DrariRoClient, supplied by a subclass, as a binder so that other processes can drive
 * it and receive its events. Each binder call on the stub forwards to a protected method of the
 * service, and that method forwards to getDrariRoClient(), so a subclass can override any single
 * step. Remote callbacks live in four lazily created RemoteCallbackLists, one per event kind. The
 * stub's add and remove methods attach or detach the service as the client's listener, and the
 * four listener methods fan each client event out to every registered remote callback. Synchronous
 * sends return a SyncResponse holding either the packet or the ResponseException, and asynchronous
 * sends wrap the remote ACallback in an AsyncIpcCallback.
 */
package com.mi.drariro.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.mi.drariro.ipc.aidl.SyncResponse;
import com.mi.drariro.ipc.callback.ACallback;
import com.mi.drariro.ipc.callback.AsyncIpcCallback;
import com.mi.drariro.ipc.callback.ConnectStatusCallback;
import com.mi.drariro.ipc.callback.LoginStatusCallback;
import com.mi.drariro.ipc.callback.PacketReceivedCallback;
import com.mi.drariro.ipc.callback.PushReceivedCallback;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.log.logger.Logger;
import com.mi.drariro.sdk.Callback;
import com.mi.drariro.sdk.DrariRoClient;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.callback.OnLoginStatusChangedListener;
import com.mi.drariro.sdk.callback.OnPacketReceivedListener;
import com.mi.drariro.sdk.callback.OnPushReceivedListener;
import com.mi.drariro.sdk.consts.DrariRoConsts;
import com.mi.drariro.sdk.data.ConnectStatus;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.exception.ResponseException;

/**
 * Bridges a DrariRoClient to other processes through a bound binder; subclasses supply the client
 * via getDrariRoClient(), and this service registers itself as the client's listener only while at
 * least one remote callback of that kind is registered.
 */
public abstract class DrariRoIpcClientService extends Service implements OnLoginStatusChangedListener,
        OnConnectStatusListener, OnPushReceivedListener, OnPacketReceivedListener {

    private static final String TAG = "DrariRoIpcClientService";

    /**
     * Static, so these are shared by every instance of this class in the process, and each one
     * serializes broadcasts for one event kind. RemoteCallbackList throws IllegalStateException if
     * beginBroadcast() is called while a broadcast on the same list is still open, so two client
     * events of the same kind must not overlap.
     */
    private static final Object LOCK_CONNECT = new Object();
    private static final Object LOCK_LOGIN = new Object();
    private static final Object LOCK_PUSH = new Object();
    private static final Object LOCK_PACKET = new Object();

    /**
     * Null until the matching getter first runs, and reset to null by the matching clear method.
     * Volatile so that the unlocked null check in the getters sees a fully built list.
     */
    private volatile RemoteCallbackList<ConnectStatusCallback> mConnectStatusCallbacks = null;
    private volatile RemoteCallbackList<LoginStatusCallback> mLoginStatusCallbacks = null;
    private volatile RemoteCallbackList<PushReceivedCallback> mPushReceivedCallbacks = null;
    private volatile RemoteCallbackList<PacketReceivedCallback> mPacketReceivedCallbacks = null;

    /**
     * Single stub whose binder onBind hands to every client. Its methods run on binder threads, so
     * the add and remove methods are synchronized on this stub to keep each count check together
     * with its register or unregister.
     */
    private final IDrariRoRemoteService mRemoteService = new IDrariRoRemoteService.Stub() {

        @Override
        public int getId() throws RemoteException {
            return DrariRoIpcClientService.this.getId();
        }

        @Override
        public String getLogPath() throws RemoteException {
            return DrariRoIpcClientService.this.getLogPath();
        }

        @Override
        public boolean isConnectedCalled() throws RemoteException {
            return DrariRoIpcClientService.this.isConnectCalled();
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return DrariRoIpcClientService.this.isConnected();
        }

        @Override
        public ConnectStatus getConnectStatus() throws RemoteException {
            return DrariRoIpcClientService.this.getConnectStatus();
        }

        @Override
        public void connect() throws RemoteException {
            DrariRoIpcClientService.this.connect();
        }

        @Override
        public void disconnect() throws RemoteException {
            DrariRoIpcClientService.this.disconnect();
        }

        @Override
        public void reconnect() throws RemoteException {
            DrariRoIpcClientService.this.reconnect();
        }

        // The count is read before registering, so the service attaches itself as a listener only
        // on the first add. For example, with count 0 the listener is added and the callback
        // registered, giving count 1; a second add sees 1 and skips the listener.
        @Override
        public synchronized void addConnectStatusCallback(ConnectStatusCallback callback) throws RemoteException {
            // A null callback is ignored rather than registered, and the listener state is left as
            // it was.
            if (callback == null) {
                return;
            }

            if (getConnectStatusCallbacks().getRegisteredCallbackCount() == 0) {
                DrariRoIpcClientService.this.addOnConnectStatusListener(DrariRoIpcClientService.this);
            }
            getConnectStatusCallbacks().register(callback);
        }

        // Unregisters first so that the count already reflects this removal. Going from 1 to 0
        // detaches the service from the client, while going from 2 to 1 leaves it attached.
        @Override
        public synchronized void removeConnectStatusCallback(ConnectStatusCallback callback) throws RemoteException {
            if (callback == null) {
                return;
            }
            getConnectStatusCallbacks().unregister(callback);
            if (getConnectStatusCallbacks().getRegisteredCallbackCount() == 0) {
                DrariRoIpcClientService.this.removeOnConnectStatusListener(DrariRoIpcClientService.this);
            }
        }

        // The clear kills the whole list, so every remote callback is dropped at once. The
        // listener is then removed without checking a count, even if no callback was registered.
        @Override
        public synchronized void removeAllConnectStatusCallbacks() throws RemoteException {
            clearConnectStatusCallbacks();
            DrariRoIpcClientService.this.removeOnConnectStatusListener(DrariRoIpcClientService.this);
        }

        @Override
        public void login(String userId, String token, String cer, byte[] loginAttachContent, boolean forceLogin)
                throws RemoteException {
            DrariRoIpcClientService.this.login(userId, token, cer, loginAttachContent, forceLogin);
        }

        @Override
        public void logout() throws RemoteException {
            DrariRoIpcClientService.this.logout();
        }

        @Override
        public String getUserId() throws RemoteException {
            return DrariRoIpcClientService.this.getLoginUserId();
        }

        @Override
        public boolean isLogin() throws RemoteException {
            return DrariRoIpcClientService.this.isLogin();
        }

        @Override
        public boolean hasLoginAction() throws RemoteException {
            return DrariRoIpcClientService.this.hasLoginAction();
        }

        // Same first-add rule as the connect callbacks; the size before registering is logged to
        // trace how many remote listeners exist.
        @Override
        public synchronized void addLoginStatusChangedCallback(LoginStatusCallback callback) throws RemoteException {
            if (callback == null) {
                return;
            }

            final int preSize = getLoginStatusCallbacks().getRegisteredCallbackCount();
            logger().d(TAG, DrariRoIpcClientService.this + " addLoginStatusChangedCallback...pre callback size:" + preSize);

            if (preSize == 0) {
                DrariRoIpcClientService.this.addOnLoginStatusChangedListener(DrariRoIpcClientService.this);
            }
            getLoginStatusCallbacks().register(callback);
        }

        // Mirrors removeConnectStatusCallback: unregister, then detach the login listener once the
        // count reaches 0.
        @Override
        public synchronized void removeLoginStatusChangedCallback(LoginStatusCallback callback) throws RemoteException {
            if (callback == null) {
                return;
            }
            getLoginStatusCallbacks().unregister(callback);
            final int currentSize = getLoginStatusCallbacks().getRegisteredCallbackCount();
            logger().d(TAG, "removeLoginStatusChangedCallback...current callback size:" + currentSize);
            if (currentSize == 0) {
                DrariRoIpcClientService.this.removeOnLoginStatusChangedListener(DrariRoIpcClientService.this);
            }
        }

        // Kills the login list and detaches the login listener unconditionally.
        @Override
        public synchronized void removeAllLoginStatusChangedCallbacks() throws RemoteException {
            clearLoginStatusCallbacks();
            DrariRoIpcClientService.this.removeOnLoginStatusChangedListener(DrariRoIpcClientService.this);
        }

        // Push callbacks follow the same rule: the listener is attached only when this is the
        // first registration.
        @Override
        public synchronized void addPushReceivedCallback(PushReceivedCallback callback) throws RemoteException {
            if (callback == null) {
                return;
            }
            final int preSize = getPushReceivedCallbacks().getRegisteredCallbackCount();
            logger().d(TAG, DrariRoIpcClientService.this + " addPushReceivedCallback...pre callback size:" + preSize);
            if (preSize == 0) {
                DrariRoIpcClientService.this.addOnPushReceivedListener(DrariRoIpcClientService.this);
            }
            getPushReceivedCallbacks().register(callback);
        }

        // The push listener is detached once the last push callback is gone.
        @Override
        public synchronized void removePushReceivedCallback(PushReceivedCallback callback) throws RemoteException {
            if (callback == null) {
                return;
            }
            getPushReceivedCallbacks().unregister(callback);
            if (getPushReceivedCallbacks().getRegisteredCallbackCount() == 0) {
                DrariRoIpcClientService.this.removeOnPushReceivedListener(DrariRoIpcClientService.this);
            }
        }

        // Drops every push callback and detaches the push listener whatever the prior count was.
        @Override
        public synchronized void removeAllPushReceivedCallbacks() throws RemoteException {
            clearPushReceivedCallbacks();
            DrariRoIpcClientService.this.removeOnPushReceivedListener(DrariRoIpcClientService.this);
        }

        // Packet callbacks use the same attach-on-first-add pattern as the other three kinds.
        @Override
        public synchronized void addPacketReceivedCallback(PacketReceivedCallback callback) throws RemoteException {
            if (callback == null) {
                return;
            }
            final int preSize = getPacketReceivedCallbacks().getRegisteredCallbackCount();
            logger().d(TAG, DrariRoIpcClientService.this + " addPacketReceivedCallback...pre callback size:" + preSize);
            if (preSize == 0) {
                DrariRoIpcClientService.this.addOnPacketReceivedListener(DrariRoIpcClientService.this);
            }
            getPacketReceivedCallbacks().register(callback);
        }

        // Unregisters first, then detaches the packet listener when none remain.
        @Override
        public synchronized void removePacketReceivedCallback(PacketReceivedCallback callback) throws RemoteException {
            if (callback == null) {
                return;
            }
            getPacketReceivedCallbacks().unregister(callback);
            if (getPacketReceivedCallbacks().getRegisteredCallbackCount() == 0) {
                DrariRoIpcClientService.this.removeOnPacketReceivedListener(DrariRoIpcClientService.this);
            }
        }

        // Drops every packet callback and detaches the packet listener unconditionally.
        @Override
        public synchronized void removeAllPacketReceivedCallbacks() throws RemoteException {
            clearPacketReceivedCallbacks();
            DrariRoIpcClientService.this.removeOnPacketReceivedListener(DrariRoIpcClientService.this);
        }

        // Failures are returned inside the SyncResponse rather than thrown, so the caller gets
        // either the response packet or the ResponseException as a value. A RemoteException from
        // the delegate is not caught here and passes back to the binder call.
        @Override
        public SyncResponse sendSync(PacketData request, int retryCount) throws RemoteException {
            // A null request is rejected with CODE_ILLEGAL_PARAMS before anything reaches the
            // client.
            if (request == null) {
                return SyncResponse.error(new ResponseException(DrariRoConsts.CODE_ILLEGAL_PARAMS, "request data is null."));
            }

            final String cmd = request.getCommand();
            try {
                logger().d(TAG, "sendSync begin req,cmd:" + cmd + ",timeout:" + retryCount);
                final PacketData respData = DrariRoIpcClientService.this.sendSync(request, retryCount);
                logger().d(TAG, "sendSync req success,cmd:" + cmd + ",timeout:" + retryCount);
                return SyncResponse.success(respData);
            } catch (ResponseException e) {
                e.printStackTrace();
                logger().d(TAG, "sendSync req error,cmd:" + cmd + ",timeout:" + retryCount);
                return SyncResponse.error(e);
            }
        }

        // The remote ACallback is wrapped in an AsyncIpcCallback so that it fits the client's
        // Callback type. This method returns once the call is enqueued, and results reach the
        // caller only through that wrapper.
        @Override
        public void sendAsync(PacketData request, int retryCount, ACallback callback) throws RemoteException {
            DrariRoIpcClientService.this.sendAsync(request, retryCount, new AsyncIpcCallback(callback));
        }

        @Override
        public void clearCache() throws RemoteException {
            DrariRoIpcClientService.this.clearCache();
        }

        @Override
        public void clearLogFile() throws RemoteException {
            DrariRoIpcClientService.this.clearLogFile();
        }

        @Override
        public void setHeartInitInterval(int interval) throws RemoteException {
            DrariRoIpcClientService.this.setHeartInitInterval(interval);
        }

        @Override
        public void setHeartMaxInterval(int interval) throws RemoteException {
            DrariRoIpcClientService.this.setHeartMaxInterval(interval);
        }

        @Override
        public void setHeartIncreaseInterval(int interval) throws RemoteException {
            DrariRoIpcClientService.this.setHeartIncreaseInterval(interval);
        }

        @Override
        public void setHeartDecreaseInterval(int interval) throws RemoteException {
            DrariRoIpcClientService.this.setHeartDecreaseInterval(interval);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        logger().d(TAG, this + " onCreate.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger().d(TAG, this + " onStartCommand.");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger().d(TAG, this + " onBind.");
        return mRemoteService.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger().d(TAG, this + " onUnbind.");
        return super.onUnbind(intent);
    }

    /**
     * Disconnects first, then kills all four callback lists so remote callbacks are released
     * before the service goes away, and stops listening to the client.
     */
    @Override
    public void onDestroy() {
        getDrariRoClient().disconnect();
        clearConnectStatusCallbacks();
        clearLoginStatusCallbacks();
        clearPushReceivedCallbacks();
        clearPacketReceivedCallbacks();
        // All four listeners are removed regardless of whether each one was attached by a callback
        // registration.
        getDrariRoClient().removeOnConnectStatusListener(this);
        getDrariRoClient().removeOnLoginStatusChangedListener(this);
        getDrariRoClient().removeOnPushReceivedListener(this);
        getDrariRoClient().removeOnPacketReceivedListener(this);
        super.onDestroy();
        logger().d(TAG, this + " onDestroy.");
    }

    /**
     * Double-checked creation: the unlocked check handles the common case where the list already
     * exists, and the locked check stops two threads from each creating a list.
     */
    private RemoteCallbackList<LoginStatusCallback> getLoginStatusCallbacks() {
        if (mLoginStatusCallbacks == null) {
            synchronized (this) {
                if (mLoginStatusCallbacks == null) {
                    mLoginStatusCallbacks = new RemoteCallbackList<LoginStatusCallback>();
                }
            }
        }
        return mLoginStatusCallbacks;
    }

    /**
     * After kill() a RemoteCallbackList refuses new registrations, so the field is set to null to
     * let the next getLoginStatusCallbacks() build a fresh list.
     */
    private void clearLoginStatusCallbacks() {
        synchronized (this) {
            if (mLoginStatusCallbacks != null) {
                mLoginStatusCallbacks.kill();
                mLoginStatusCallbacks = null;
            }
        }
    }

    /**
     * Same lazy, double-checked creation as getLoginStatusCallbacks, locking on the service
     * instance.
     */
    private RemoteCallbackList<ConnectStatusCallback> getConnectStatusCallbacks() {
        if (mConnectStatusCallbacks == null) {
            synchronized (this) {
                if (mConnectStatusCallbacks == null) {
                    mConnectStatusCallbacks = new RemoteCallbackList<ConnectStatusCallback>();
                }
            }
        }
        return mConnectStatusCallbacks;
    }

    /**
     * Kill, then null the field, so a later connect-callback registration starts on a new list.
     */
    private void clearConnectStatusCallbacks() {
        synchronized (this) {
            if (mConnectStatusCallbacks != null) {
                mConnectStatusCallbacks.kill();
                mConnectStatusCallbacks = null;
            }
        }
    }

    /**
     * Lazily creates the push list; later calls return the same list until it is cleared.
     */
    private RemoteCallbackList<PushReceivedCallback> getPushReceivedCallbacks() {
        if (mPushReceivedCallbacks == null) {
            synchronized (this) {
                if (mPushReceivedCallbacks == null) {
                    mPushReceivedCallbacks = new RemoteCallbackList<PushReceivedCallback>();
                }
            }
        }
        return mPushReceivedCallbacks;
    }

    /**
     * Kills the push list and forgets it, so the next getter call builds a new one.
     */
    private void clearPushReceivedCallbacks() {
        synchronized (this) {
            if (mPushReceivedCallbacks != null) {
                mPushReceivedCallbacks.kill();
                mPushReceivedCallbacks = null;
            }
        }
    }

    /**
     * Lazily creates the packet list under the service lock.
     */
    private RemoteCallbackList<PacketReceivedCallback> getPacketReceivedCallbacks() {
        if (mPacketReceivedCallbacks == null) {
            synchronized (this) {
                if (mPacketReceivedCallbacks == null) {
                    mPacketReceivedCallbacks = new RemoteCallbackList<PacketReceivedCallback>();
                }
            }
        }
        return mPacketReceivedCallbacks;
    }

    /**
     * Kills the packet list and nulls the field, matching the other three clear methods.
     */
    private void clearPacketReceivedCallbacks() {
        synchronized (this) {
            if (mPacketReceivedCallbacks != null) {
                mPacketReceivedCallbacks.kill();
                mPacketReceivedCallbacks = null;
            }
        }
    }

    /**
     * The list is fetched before the lock; if none exists yet, the getter creates an empty one and
     * the broadcast simply counts 0. The connect lock keeps onConnecting, onConnected and
     * onDisconnected from opening overlapping broadcasts on this list.
     */
    @Override
    public void onConnecting(int type, boolean isWaitingConnect) {
        final RemoteCallbackList<ConnectStatusCallback> callbacks = getConnectStatusCallbacks();
        synchronized (LOCK_CONNECT) {
            try {
                // beginBroadcast() snapshots the registered callbacks and returns their number, so
                // registrations made during the loop are not seen until the next event.
                int n = callbacks.beginBroadcast();
                if (n > 0) {
                    logger().d(TAG,
                            DrariRoIpcClientService.this + " onConnecting() notify connecting,type:" + type + ",isWaitingConnect:"
                                    + isWaitingConnect);
                }
                // Walks the snapshot from the end. With 3 callbacks, n goes 3 to 2, 1 and 0, so
                // items 2, 1 and 0 are notified, in that order.
                while (n > 0) {
                    n--;
                    final ConnectStatusCallback callback = callbacks.getBroadcastItem(n);
                    // A null broadcast item is skipped instead of being dereferenced.
                    if (callback == null) {
                        continue;
                    }
                    try {
                        callback.onConnecting(type, isWaitingConnect);
                    } catch (RemoteException e) {
                        logger().d(TAG, DrariRoIpcClientService.this + " onConnecting() callback remote error:" + e);
                    }
                }
            } catch (Throwable e) {
                logger().d(TAG, DrariRoIpcClientService.this + " onConnecting() callback error:" + e);
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Same broadcast pattern as onConnecting, passing the connection type to each remote callback
     * under the shared connect lock.
     */
    @Override
    public void onConnected(int type) {
        final RemoteCallbackList<ConnectStatusCallback> callbacks = getConnectStatusCallbacks();
        synchronized (LOCK_CONNECT) {
            try {
                int n = callbacks.beginBroadcast();
                if (n > 0) {
                    logger().d(TAG, DrariRoIpcClientService.this + " onConnected() notify connected,type:" + type);
                }
                while (n > 0) {
                    n--;
                    final ConnectStatusCallback callback = callbacks.getBroadcastItem(n);
                    if (callback == null) {
                        continue;
                    }
                    try {
                        callback.onConnected(type);
                    } catch (RemoteException e) {
                        logger().d(TAG, DrariRoIpcClientService.this + " onConnected() callback remote error:" + e);
                    }
                }
            } catch (Throwable e) {
                logger().d(TAG, DrariRoIpcClientService.this + " onConnected() callback error:" + e);
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Forwards the disconnect reason unchanged: whether the disconnect was active, plus the error
     * number and message.
     */
    @Override
    public void onDisconnected(boolean isActive, int errno, String errmsg) {
        final RemoteCallbackList<ConnectStatusCallback> callbacks = getConnectStatusCallbacks();
        synchronized (LOCK_CONNECT) {
            try {
                int n = callbacks.beginBroadcast();
                if (n > 0) {
                    logger().d(TAG,
                            DrariRoIpcClientService.this + " onDisconnected() notify disconnected,isActive:" + isActive + ",errno:" + errno
                                    + ",errMsg:" + errmsg);
                }
                while (n > 0) {
                    n--;
                    final ConnectStatusCallback callback = callbacks.getBroadcastItem(n);
                    if (callback == null) {
                        continue;
                    }
                    try {
                        callback.onDisconnected(isActive, errno, errmsg);
                    } catch (RemoteException e) {
                        logger().d(TAG, DrariRoIpcClientService.this + " onDisconnected() callback remote error:" + e);
                    }
                }
            } catch (Throwable e) {
                logger().d(TAG, DrariRoIpcClientService.this + " onDisconnected() callback error:" + e);
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Uses its own lock, so a login broadcast can run at the same time as a connect, push or
     * packet broadcast, since each works on a different list.
     */
    @Override
    public void onLoginStatusChanged(LoginStatus status) {
        final RemoteCallbackList<LoginStatusCallback> callbacks = getLoginStatusCallbacks();
        synchronized (LOCK_LOGIN) {
            try {
                int n = callbacks.beginBroadcast();
                if (n > 0) {
                    logger().d(TAG, DrariRoIpcClientService.this + " onLoginStatusChanged() notify login status changed:" + status);
                }
                while (n > 0) {
                    n--;
                    final LoginStatusCallback callback = callbacks.getBroadcastItem(n);
                    if (callback == null) {
                        continue;
                    }
                    try {
                        callback.onLoginStatusChanged(status);
                    } catch (RemoteException e) {
                        logger().d(TAG, DrariRoIpcClientService.this + " onLoginStatusChanged() notify login status changed remote error:" + e);
                    }
                }
            } catch (Throwable e) {
                logger().d(TAG, DrariRoIpcClientService.this + " onLoginStatusChanged() notify login status changed error:", e);
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Each registered push callback receives the same PacketData instance, in reverse registration
     * order as in the other broadcasts.
     */
    @Override
    public void onPushReceived(PacketData pushData) {
        final RemoteCallbackList<PushReceivedCallback> callbacks = getPushReceivedCallbacks();
        synchronized (LOCK_PUSH) {
            try {
                int n = callbacks.beginBroadcast();
                if (n > 0) {
                    logger().d(TAG, DrariRoIpcClientService.this + " onPushReceived() notify push received:" + pushData.getCommand());
                }
                while (n > 0) {
                    n--;
                    final PushReceivedCallback callback = callbacks.getBroadcastItem(n);
                    if (callback == null) {
                        continue;
                    }
                    try {
                        callback.onPushReceived(pushData);
                    } catch (RemoteException e) {
                        logger().d(TAG, DrariRoIpcClientService.this + " onPushReceived() notify push received remote error:" + e);
                    }
                }
            } catch (Throwable e) {
                logger().d(TAG, DrariRoIpcClientService.this + " onPushReceived() notify push received error:" + e);
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Same fan-out as onPushReceived, but over the packet callbacks and under the packet lock.
     */
    @Override
    public void onPacketReceived(PacketData respData) {
        final RemoteCallbackList<PacketReceivedCallback> callbacks = getPacketReceivedCallbacks();
        synchronized (LOCK_PACKET) {
            try {
                int n = callbacks.beginBroadcast();
                if (n > 0) {
                    logger().d(TAG, DrariRoIpcClientService.this + " notify packet received:" + respData.getCommand());
                }
                while (n > 0) {
                    n--;
                    final PacketReceivedCallback callback = callbacks.getBroadcastItem(n);
                    if (callback == null) {
                        continue;
                    }
                    try {
                        callback.onPacketReceived(respData);
                    } catch (RemoteException e) {
                        logger().d(TAG, DrariRoIpcClientService.this + " onPacketReceived() notify packet remote error:" + e);
                    }
                }
            } catch (Throwable e) {
                logger().d(TAG, DrariRoIpcClientService.this + " onPacketReceived() notify packet received error:" + e);
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Called anew for every delegated operation and in onDestroy; nothing in this class caches the
     * client it returns.
     */
    protected abstract DrariRoClient getDrariRoClient();

    /**
     * Picks a logger by client id; if getId() throws a RemoteException, the id stays 0 and the
     * logger for 0 is used.
     */
    protected Logger logger() {
        int id = 0;
        try {
            id = getId();
        } catch (RemoteException e) {
        }
        return DrariRoLog.get(id);
    }

    /**
     * Overridable hook; logger() calls it for every log line, so an override that throws changes
     * which logger is used.
     */
    protected int getId() throws RemoteException {
        return getDrariRoClient().getId();
    }

    protected String getLogPath()
            throws RemoteException {
        return getDrariRoClient().getLogPath();
    }

    protected boolean isConnectCalled() throws RemoteException {
        return getDrariRoClient().isConnectCalled();
    }

    protected boolean isConnected() throws RemoteException {
        return getDrariRoClient().isConnected();
    }

    protected ConnectStatus getConnectStatus() throws RemoteException {
        return getDrariRoClient().getConnectStatus();
    }

    /**
     * Logs before forwarding, so the log shows the request even if the client's connect fails.
     */
    protected void connect() throws RemoteException {
        logger().d(TAG, DrariRoIpcClientService.this + " call drariro connect().");
        getDrariRoClient().connect();
    }

    /**
     * Logged like connect; onDestroy calls the client's disconnect directly and bypasses this
     * hook.
     */
    protected void disconnect() throws RemoteException {
        logger().d(TAG, DrariRoIpcClientService.this + " call drariro disconnect().");
        getDrariRoClient().disconnect();
    }

    protected void reconnect() throws RemoteException {
        getDrariRoClient().reconnect();
    }

    protected void addOnConnectStatusListener(OnConnectStatusListener listener) throws RemoteException {
        getDrariRoClient().addOnConnectStatusListener(listener);
    }

    protected void removeOnConnectStatusListener(OnConnectStatusListener listener) throws RemoteException {
        getDrariRoClient().removeOnConnectStatusListener(listener);
    }

    /**
     * Only the user id is logged; the token, certificate and attached bytes are passed through
     * without being written to the log.
     */
    protected void login(String userId, String token, String cer, byte[] loginAttachContent, boolean forceLogin)
            throws RemoteException {
        logger().d(TAG, DrariRoIpcClientService.this + " call drariro login() userId:" + userId);
        getDrariRoClient().login(userId, token, cer, loginAttachContent, forceLogin);
    }

    protected void logout() throws RemoteException {
        getDrariRoClient().logout();
    }

    // Not getUserId, which the framework's ContextWrapper already declares (returning int).
    protected String getLoginUserId() throws RemoteException {
        return getDrariRoClient().getUserId();
    }

    protected boolean isLogin() throws RemoteException {
        return getDrariRoClient().isLogin();
    }

    protected boolean hasLoginAction() throws RemoteException {
        return getDrariRoClient().hasLoginAction();
    }

    protected void addOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) throws RemoteException {
        getDrariRoClient().addOnLoginStatusChangedListener(listener);
    }

    protected void removeOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) throws RemoteException {
        getDrariRoClient().removeOnLoginStatusChangedListener(listener);
    }

    protected void addOnPushReceivedListener(OnPushReceivedListener listener) throws RemoteException {
        getDrariRoClient().addOnPushReceivedListener(listener);
    }

    protected void removeOnPushReceivedListener(OnPushReceivedListener listener) throws RemoteException {
        getDrariRoClient().removeOnPushReceivedListener(listener);
    }

    protected void addOnPacketReceivedListener(OnPacketReceivedListener listener) throws RemoteException {
        getDrariRoClient().addOnPacketReceivedListener(listener);
    }

    protected void removeOnPacketReceivedListener(OnPacketReceivedListener listener) throws RemoteException {
        getDrariRoClient().removeOnPacketReceivedListener(listener);
    }

    /**
     * Builds a new call for each request and returns the packet from execute(); a
     * ResponseException from execute() reaches the stub, which turns it into an error response.
     */
    protected PacketData sendSync(PacketData request, int retryCount) throws RemoteException, ResponseException {
        return getDrariRoClient().newCall(request, retryCount).execute();
    }

    /**
     * Same call construction as sendSync, but it enqueues the call with the given callback instead
     * of waiting for a packet.
     */
    protected void sendAsync(PacketData request, int retryCount, Callback callback) throws RemoteException {
        getDrariRoClient().newCall(request, retryCount).enqueue(callback);
    }

    protected void clearCache() throws RemoteException {
        getDrariRoClient().clearCache();
    }

    protected void clearLogFile() throws RemoteException {
        getDrariRoClient().clearLogFile();
    }

    /**
     * The interval is forwarded unchanged, with no range check at this layer; unlike most hooks
     * here, these four setters declare no RemoteException.
     */
    protected void setHeartInitInterval(int heartInitInterval) {
        getDrariRoClient().setHeartInitInterval(heartInitInterval);
    }

    protected void setHeartMaxInterval(int heartMaxInterval) {
        getDrariRoClient().setHeartMaxInterval(heartMaxInterval);
    }

    protected void setHeartIncreaseInterval(int heartIncreaseInterval) {
        getDrariRoClient().setHeartIncreaseInterval(heartIncreaseInterval);
    }

    protected void setHeartDecreaseInterval(int heartDecreaseInterval) {
        getDrariRoClient().setHeartDecreaseInterval(heartDecreaseInterval);
    }
}
