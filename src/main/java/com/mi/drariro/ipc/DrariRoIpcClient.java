/*
 * Binds an Android service of the given class and forwards connection, login, send,
 * cache-clearing, log-clearing and heartbeat calls to its remote binder interface. When no binder
 * is available yet, most calls are wrapped in a Message and handled in one of two ways. Each
 * Message is posted with a delay to a main-looper Handler and also stored in mMessageMap.
 * onServiceConnected replays the stored messages against the new binder, and the Handler delivers
 * any still pending at the delay as timed out. Listeners added before a binder exists, or saved
 * when the service unbinds or disconnects, wait in local sets and are registered remotely on the
 * next connect. The last login arguments are remembered so a reconnected service can be logged in
 * again.
 */
package com.mi.drariro.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mi.drariro.ipc.aidl.SyncResponse;
import com.mi.drariro.ipc.callback.ConnectStatusCallback;
import com.mi.drariro.ipc.callback.LoginStatusCallback;
import com.mi.drariro.ipc.callback.PacketReceivedCallback;
import com.mi.drariro.ipc.callback.PushReceivedCallback;
import com.mi.drariro.ipc.callback.SimpleACallback;
import com.mi.drariro.ipc.callback.SimpleConnectStatusCallback;
import com.mi.drariro.ipc.callback.SimpleLoginStatusCallback;
import com.mi.drariro.ipc.callback.SimplePacketReceivedCallback;
import com.mi.drariro.ipc.callback.SimplePushReceivedCallback;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.log.logger.Logger;
import com.mi.drariro.sdk.SimpleCallback;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.callback.OnLoginStatusChangedListener;
import com.mi.drariro.sdk.callback.OnPacketReceivedListener;
import com.mi.drariro.sdk.callback.OnPushReceivedListener;
import com.mi.drariro.sdk.consts.DrariRoConsts;
import com.mi.drariro.sdk.data.ConnectStatus;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.exception.ResponseException;
import com.mi.drariro.sdk.utils.DrariRoApp;
import com.mi.drariro.sdk.utils.DrariRoAppLifecycle;
import com.mi.drariro.sdk.utils.OnAppStatusChangedListener;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * T bounds the service class given to the constructor; the client keeps it only as a Class used to
 * build explicit intents for start, bind and stop.
 */
public class DrariRoIpcClient<T extends DrariRoIpcClientService> {

    private static final String TAG = "DrariRoIpcClient";

    /**
     * These values track the binding lifecycle in mCurrentIpcState; only
     * IPC_STATE_SERVICE_DISCONNECTED is read, by the foreground listener, to decide whether to
     * bind again.
     */
    private static final int IPC_STATE_NONE = 0;
    private static final int IPC_STATE_SERVICE_BIND = 1;
    private static final int IPC_STATE_SERVICE_DISCONNECTED = 2;
    private static final int IPC_STATE_SERVICE_UNBIND = 3;

    /**
     * Passed to handleMessages to say why a queued message is being handled: the binder connected,
     * the service disconnected, or the message's delay elapsed in the Handler.
     */
    private static final int STATE_SERVICE_CONNECT = 1;
    private static final int STATE_SERVICE_DISCONNECT = 2;
    private static final int STATE_TIMEOUT = 3;

    /**
     * Bundle keys under which queued login, send and heartbeat messages carry their arguments
     * until a binder arrives or the wait ends.
     */
    private static final String KEY_BUNDLE_USER_ID = "key_user_id";
    private static final String KEY_BUNDLE_SERVICE_TOKEN = "key_service_token";
    private static final String KEY_BUNDLE_S_SECURITY = "key_s_security";
    private static final String KEY_BUNDLE_REQUEST = "key_request";
    private static final String KEY_BUNDLE_REQUEST_TIMEOUT = "key_request_timeout";
    private static final String KEY_BUNDLE_IS_ACCOUNT_LOGIN = "key_is_account";
    private static final String KEY_BUNDLE_FAST_LOGIN_EXTRA = "key_fast_login_extra";
    private static final String KEY_HEART_INTERVAL = "key_heart_interval";

    /**
     * Message.what codes, one per queued operation; handleMessages dispatches on them, and for
     * every type except sends they are also the keys in mMessageMap.
     */
    private static final int WHAT_CONNECT = 1;
    private static final int WHAT_DISCONNECT = 2;
    private static final int WHAT_LOGIN = 3;
    private static final int WHAT_LOGOUT = 4;
    private static final int WHAT_SEND_ASYNC = 5;
    private static final int WHAT_CLEAR_CACHE = 6;
    private static final int WHAT_CLEAR_LOG = 7;
    private static final int WHAT_HEART_INIT = 8;
    private static final int WHAT_HEART_MAX = 9;
    private static final int WHAT_HEART_INCREASE = 10;
    private static final int WHAT_HEART_DECREASE = 11;

    /**
     * handleMessages stamps this into arg1 after acting on a message, so a message reached a
     * second time, from the map or from the Handler queue, is skipped.
     */
    private static final int MSG_ARG1_INVALIDATE = -128; // 消息为无效消息

    /**
     * Selects which heartbeat setter handleHeartIntervalAction calls; each value pairs with one of
     * the four WHAT_HEART codes.
     */
    private static final int HEART_INTERVAL_INIT = 0;
    private static final int HEART_INTERVAL_MAX = 1;
    private static final int HEART_INTERVAL_INCREASE = 2;
    private static final int HEART_INTERVAL_DECREASE = 3;

    /**
     * Default wait for the binder in milliseconds, 2 * 1000 = 2000, used by every overload that
     * does not take a waitBinderTimeout.
     */
    private static final int DEFAULT_WAIT_BINDER_TIMEOUT = 2 * 1000;

    /**
     * Bound to the main looper; a delayed message that reaches its callback means the binder did
     * not arrive within that message's wait.
     */
    private final Handler mHandler;
    /**
     * Operations waiting for a binder. Non-send messages are keyed by their what code, and sends
     * by a counter key, so a new request of the same non-send type overwrites the older entry.
     */
    private final Map<Integer, Message> mMessageMap = new ConcurrentHashMap<>();
    /**
     * Each queued send increments it; the first gets map key Integer.MIN_VALUE + 1 = -2147483647,
     * the second -2147483646, far below the what codes 1 to 11.
     */
    private final java.util.concurrent.atomic.AtomicInteger mQueuedSends = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Remote proxy, written and read under mLock and set to null whenever the service is unbound
     * or disconnected; every public call checks it to choose between a direct call and queueing.
     */
    private IDrariRoRemoteService mDrariRoRemoteService;
    private final Class<?> mServiceClazz;
    private final boolean mAutoBind;
    /**
     * Static, so it is shared by every client instance; sendSync waits on it, and both publishing
     * a binder and resetting it call notifyAll.
     */
    private static final Object mLock = new Object();

    /**
     * Each listener kind has three collections: a set of listeners added while no binder exists, a
     * map from listener to the callback registered remotely, and a cache set filled by
     * saveListenersOnUnbind. checkAddListeners drains both sets into remote registrations.
     */
    private final Set<OnConnectStatusListener> mConnectStatusListeners = Collections.newSetFromMap
            (new ConcurrentHashMap<OnConnectStatusListener, Boolean>());
    private final Map<OnConnectStatusListener, ConnectStatusCallback> mConnectStatusMap = new
            ConcurrentHashMap<>();
    private final Set<OnConnectStatusListener> mConnectStatusCacheSet = Collections
            .newSetFromMap(new ConcurrentHashMap<OnConnectStatusListener, Boolean>());
    private final Set<OnLoginStatusChangedListener> mLoginStatusChangedListeners = Collections
            .newSetFromMap(new ConcurrentHashMap<OnLoginStatusChangedListener, Boolean>());
    private final Map<OnLoginStatusChangedListener, LoginStatusCallback> mLoginStatusMap = new
            ConcurrentHashMap<>();
    private final Set<OnLoginStatusChangedListener> mLoginStatusCacheSet = Collections
            .newSetFromMap(new ConcurrentHashMap<OnLoginStatusChangedListener, Boolean>());
    private final Set<OnPushReceivedListener> mPushReceivedListeners = Collections
            .newSetFromMap(new ConcurrentHashMap<OnPushReceivedListener, Boolean>());
    private final Map<OnPushReceivedListener, PushReceivedCallback> mPushReceivedMap = new
            ConcurrentHashMap<>();
    private final Set<OnPushReceivedListener> mPushReceivedCacheSet = Collections
            .newSetFromMap(new ConcurrentHashMap<OnPushReceivedListener, Boolean>());
    private final Set<OnPacketReceivedListener> mPacketReceivedListeners = Collections
            .newSetFromMap(new ConcurrentHashMap<OnPacketReceivedListener, Boolean>());
    private final Map<OnPacketReceivedListener, PacketReceivedCallback> mPacketReceivedMap = new
            ConcurrentHashMap<>();
    private final Set<OnPacketReceivedListener> mPacketReceivedCacheSet = Collections
            .newSetFromMap(new ConcurrentHashMap<OnPacketReceivedListener, Boolean>());

    /**
     * Set after a bind attempt and cleared in unbindAndStopService; bindService and
     * checkAutoBindService read it to avoid binding twice.
     */
    private volatile boolean mServiceBindCalled = false;
    private volatile int mCurrentIpcState = IPC_STATE_NONE;

    /**
     * Arguments of the last login actually sent, kept for checkAndRestoreLogin;
     * mLoginStatusListener clears them when the remote reports any status other than LOGINED or
     * LOGINING.
     */
    private volatile String mLoginUserId = "";
    private volatile String mLoginServiceToken = "";
    private volatile String mLoginSSecurity = "";
    private volatile byte[] mLoginExtra = null;
    private volatile boolean mLoginAccount = false;
    private volatile boolean mCurrentIsLogined = false;

    /**
     * Used by all overloads without a waitBinderTimeout argument; a change through the setter
     * applies only to later calls.
     */
    private int defaultWaitBinderTimeout = DEFAULT_WAIT_BINDER_TIMEOUT;

    @SuppressWarnings("WeakerAccess")
    public void setDefaultWaitBinderTimeout(int defaultWaitBinderTimeout) {
        this.defaultWaitBinderTimeout = defaultWaitBinderTimeout;
    }

    /**
     * The constructor does not bind. Binding happens through bindService or, when autoBind is
     * true, on the first public call that runs checkAutoBindService.
     */
    public DrariRoIpcClient(Class<T> serviceClazz, boolean autoBind) {
        mServiceClazz = serviceClazz;
        mAutoBind = autoBind;

        // Runs only for messages still posted when their delay elapses. It handles them as
        // STATE_TIMEOUT and removes them from the map by value, which also finds sends stored
        // under their counter key.
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                handleMessages(msg, STATE_TIMEOUT);
                mMessageMap.values().remove(msg);
                return false;
            }
        };
        mHandler = new Handler(Looper.getMainLooper(), callback);
        // Foreground transition only: if the service connection was lost earlier, binding is tried
        // again; a background event does nothing.
        OnAppStatusChangedListener appStatusChangedListener = new OnAppStatusChangedListener() {
            @Override
            public void onAppStatusChanged(boolean isForeground) {
                if (!isForeground) {
                    return;
                }

                if (getCurrentIpcState() == IPC_STATE_SERVICE_DISCONNECTED) {
                    bindService();
                }
            }
        };

        DrariRoAppLifecycle app = DrariRoAppLifecycle.get();
        app.registerAppStatusChangedListener(appStatusChangedListener);
    }

    /**
     * One instance serves both bindService and unbindAndStopService, since Android needs the same
     * ServiceConnection object to unbind what it bound.
     */
    private final ServiceConnection CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Publishing under mLock and notifying wakes any sendSync thread blocked in
            // mLock.wait, which then reads this binder.
            synchronized (mLock) {
                mDrariRoRemoteService = IDrariRoRemoteService.Stub.asInterface(service);
                mLock.notifyAll();
            }
            logger().i(TAG, "onServiceConnected...binder:" + service);
            // Listeners, mLoginStatusListener among them, are registered before the login is
            // restored, so status changes caused by that login reach them.
            checkAddListeners();
            checkAndRestoreLogin();

            // A queued connect is issued first and a queued login second. The remaining entries
            // follow in the map's iteration order, which need not match the order they were
            // queued.
            Message msg = mMessageMap.remove(WHAT_CONNECT);
            if (msg != null) {
                handleMessages(msg, STATE_SERVICE_CONNECT);
            }
            Message loginMsg = mMessageMap.remove(WHAT_LOGIN);
            if (loginMsg != null) {
                handleMessages(loginMsg, STATE_SERVICE_CONNECT);
            }
            for (Map.Entry<Integer, Message> entry : mMessageMap.entrySet()) {
                Message message = entry.getValue();
                if (message != null) {
                    handleMessages(message, STATE_SERVICE_CONNECT);
                }
            }
            // Clearing the map and every posted message ends the pending timeouts for the work
            // just replayed, so none of it also fails later as timed out.
            mMessageMap.clear();
            mHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            resetDrariRoRemoteService();
            logger().i(TAG, "onServiceDisconnected...");

            for (Map.Entry<Integer, Message> entry : mMessageMap.entrySet()) {
                Message message = entry.getValue();
                if (message != null) {
                    handleMessages(message, STATE_SERVICE_DISCONNECT);
                }
            }
            mMessageMap.clear();
            mHandler.removeCallbacksAndMessages(null);

            Context context = getContext();
            if (context != null) {
                Intent intent;
                if (name != null) {
                    intent = new Intent();
                    intent.setComponent(name);
                } else {
                    // Without a component name, fall back to an explicit intent for the service class.
                    intent = new Intent(context, mServiceClazz);
                }
                unbindAndStopService(context, intent);
            }
            saveListenersOnUnbind();
            updateIpcState(IPC_STATE_SERVICE_DISCONNECTED);
        }
    };

    /**
     * Registered remotely on every connect by checkAddListeners. It keeps mCurrentIsLogined in
     * step so checkAndRestoreLogin only restores a session that was logged in. LOGINING is
     * ignored, so a login in progress neither sets nor clears the saved values.
     */
    private final OnLoginStatusChangedListener mLoginStatusListener = new
            OnLoginStatusChangedListener() {
                @Override
                public void onLoginStatusChanged(LoginStatus status) {
                    if (status == LoginStatus.LOGINING) {
                        return;
                    }
                    if (status == LoginStatus.LOGINED) {
                        synchronized (DrariRoIpcClient.this) {
                            mCurrentIsLogined = true;
                        }
                    } else {
                        synchronized (DrariRoIpcClient.this) {
                            mCurrentIsLogined = false;
                            mLoginUserId = "";
                            mLoginServiceToken = "";
                            mLoginSSecurity = "";
                            mLoginExtra = null;
                            mLoginAccount = false;
                        }
                    }
                }
            };

    @Deprecated
    public void bind() {
        bindService();
    }

    /**
     * The service is started before it is bound, so it keeps running independently of the binding
     * until stopService. The bind flag and state are set even when bindService returns false; an
     * exception is logged and leaves both unchanged.
     */
    @SuppressWarnings("WeakerAccess")
    public void bindService() {
        if (mServiceBindCalled) {
            logger().d(TAG, "bindService but bind is called.");
            return;
        }
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }
            Intent intent = new Intent(context, mServiceClazz);
            context.startService(intent);
            boolean state = context.bindService(intent, CONNECTION, Context.BIND_AUTO_CREATE);
            logger().d(TAG, "bind service state:" + state);
            synchronized (this) {
                mServiceBindCalled = true;
            }
            updateIpcState(IPC_STATE_SERVICE_BIND);
        } catch (Throwable e) {
            logger().e(TAG, "bind service error:", e);
        }
    }

    @Deprecated
    public void unbind() {
        unbindService();
    }

    /**
     * The binder is cleared here because Android does not call onServiceDisconnected for an
     * explicit unbind. For the same reason, listener saving and the state update are done here
     * too.
     */
    @SuppressWarnings("WeakerAccess")
    public void unbindService() {
        if (!mServiceBindCalled) {
            logger().d(TAG, "unbindService but current is unbound.");
            return;
        }
        resetDrariRoRemoteService();
        Context context = getContext();
        if (context != null) {
            unbindAndStopService(context, new Intent(context, mServiceClazz));
        }
        saveListenersOnUnbind();
        updateIpcState(IPC_STATE_SERVICE_UNBIND);
    }

    /**
     * notifyAll also wakes a waiting sendSync, which then finds no binder and throws.
     */
    private void resetDrariRoRemoteService() {
        synchronized (mLock) {
            mDrariRoRemoteService = null;
            mLock.notifyAll();
        }
    }

    /**
     * Returns null when the app context was never set, so callers skip binding or unbinding
     * instead of failing.
     */
    private Context getContext() {
        Context context = DrariRoApp.getApp();
        if (context == null) {
            logger().e(TAG, "context is null,please call DrariRo.init(context) first!");
            return null;
        }
        return context;
    }

    /**
     * The finally block clears mServiceBindCalled even when unbinding throws, for example when
     * Android reports the connection as not registered, so a later bindService can proceed.
     */
    private void unbindAndStopService(Context context, Intent intent) {
        try {
            context.unbindService(CONNECTION);
            if (intent != null) {
                context.stopService(intent);
            }
            logger().d(TAG, "unbind service success.");
        } catch (Throwable e) {
            logger().e(TAG, "unbind service error:", e);
        } finally {
            synchronized (this) {
                mServiceBindCalled = false;
            }
        }
    }

    /**
     * Both pending listeners and those already registered remotely move into the cache sets, and
     * their sources are emptied. With the callback maps empty, the next connect registers fresh
     * callbacks for every cached listener.
     */
    private void saveListenersOnUnbind() {

        mConnectStatusCacheSet.addAll(mConnectStatusListeners);
        mConnectStatusListeners.clear();
        mConnectStatusCacheSet.addAll(mConnectStatusMap.keySet());
        mConnectStatusMap.clear();

        mLoginStatusCacheSet.addAll(mLoginStatusChangedListeners);
        mLoginStatusChangedListeners.clear();
        mLoginStatusCacheSet.addAll(mLoginStatusMap.keySet());
        mLoginStatusMap.clear();

        mPushReceivedCacheSet.addAll(mPushReceivedListeners);
        mPushReceivedListeners.clear();
        mPushReceivedCacheSet.addAll(mPushReceivedMap.keySet());
        mPushReceivedMap.clear();

        mPacketReceivedCacheSet.addAll(mPacketReceivedListeners);
        mPacketReceivedListeners.clear();
        mPacketReceivedCacheSet.addAll(mPacketReceivedMap.keySet());
        mPacketReceivedMap.clear();
    }

    private int getCurrentIpcState() {
        return mCurrentIpcState;
    }

    private void updateIpcState(int state) {
        synchronized (this) {
            mCurrentIpcState = state;
        }
    }

    /**
     * Reads under mLock; callers keep the returned reference for their remote call even if the
     * field is reset meanwhile.
     */
    private IDrariRoRemoteService getDrariRoRemoteService() {
        IDrariRoRemoteService service;
        synchronized (mLock) {
            service = mDrariRoRemoteService;
        }
        return service;
    }

    /**
     * Every public call runs this first. With autoBind false it does nothing, so the owner must
     * call bindService before calls can reach the service.
     */
    private void checkAutoBindService() {
        if (!mAutoBind) {
            return;
        }
        //如果已经bind，就不再重复bind
        if (mServiceBindCalled) {
            logger().d(TAG, "checkAutoBindService but bind is called.");
            return;
        }
        bindService();
    }

    /**
     * Single entry point for the three paths: replay on connect, failure on disconnect, and expiry
     * in the Handler. The state tells each branch whether to call the binder or to report or
     * ignore the message.
     */
    private void handleMessages(Message msg, int state) {
        if (msg.arg1 == MSG_ARG1_INVALIDATE) {
            return;
        }

        switch (msg.what) {
            case WHAT_CONNECT:
                handleConnectOrDisconnect(true, state);
                break;
            case WHAT_DISCONNECT:
                handleConnectOrDisconnect(false, state);
                break;
            case WHAT_LOGIN:
                handleLoginOrLogout(msg, state);
                break;
            case WHAT_LOGOUT:
                handleLoginOrLogout(null, state);
                break;
            case WHAT_SEND_ASYNC:
                handleSendAsync(msg, state);
                break;
            case WHAT_CLEAR_CACHE:
                handleClearCacheOrLog(true, state);
                break;
            case WHAT_CLEAR_LOG:
                handleClearCacheOrLog(false, state);
                break;
            case WHAT_HEART_INIT:
                handleHeartIntervalAction(HEART_INTERVAL_INIT, msg, state);
                break;
            case WHAT_HEART_MAX:
                handleHeartIntervalAction(HEART_INTERVAL_MAX, msg, state);
                break;
            case WHAT_HEART_INCREASE:
                handleHeartIntervalAction(HEART_INTERVAL_INCREASE, msg, state);
                break;
            case WHAT_HEART_DECREASE:
                handleHeartIntervalAction(HEART_INTERVAL_DECREASE, msg, state);
                break;
            default:
                break;
        }
        msg.arg1 = MSG_ARG1_INVALIDATE;
    }

    /**
     * Only STATE_SERVICE_CONNECT reaches the binder; a timed-out or disconnected connect or
     * disconnect is only logged.
     */
    private void handleConnectOrDisconnect(boolean isConnect, int state) {
        String action = isConnect ? "connect" : "disconnect";
        if (state == STATE_SERVICE_CONNECT) {
            IDrariRoRemoteService service = getDrariRoRemoteService();
            if (service == null) {
                logger().w(TAG, "handleConnectOrDisconnect..." + action + " sate="
                        + "STATE_SERVICE_CONNECT,but IDrariRoRemoteService is null.");
                return;
            }
            try {
                if (isConnect) {
                    service.connect();
                    return;
                }
                service.disconnect();
            } catch (RemoteException e) {
                logger().e(TAG,
                        "handleConnectOrDisconnect..." + action + " error:" + e);
            }
            return;
        }
        String stateName = (state == STATE_TIMEOUT) ? "STATE_TIMEOUT" : "STATE_SERVICE_DISCONNECT";
        logger().i(TAG, "handleConnectOrDisconnect..." + action + " state=" +
                stateName + " ignore.");
    }

    /**
     * A null msg means logout. In any state other than STATE_SERVICE_CONNECT the login or logout
     * is dropped with no log.
     */
    private void handleLoginOrLogout(Message msg, int state) {
        String action = (msg == null) ? "logout" : "login";
        if (state == STATE_SERVICE_CONNECT) {
            IDrariRoRemoteService service = getDrariRoRemoteService();
            if (service == null) {
                logger().w(TAG, "handleLoginOrLogout..." + action + " sate=STATE_SERVICE_CONNECT," +
                        "but IDrariRoRemoteService is null.");
                return;
            }
            if (msg == null) {
                remoteServiceRealLogout(service);
                return;
            }
            Bundle data = msg.peekData();
            if (data == null) {
                logger().w(TAG, "handleLoginOrLogout..." + action + " sate=STATE_SERVICE_CONNECT," +
                        "but bundle is null.");
                return;
            }
            // Missing strings become empty. An empty saved value then makes checkAndRestoreLogin
            // skip restoring this login.
            remoteServiceRealLogin(service, data.getString(KEY_BUNDLE_USER_ID, ""),
                    data.getString(KEY_BUNDLE_SERVICE_TOKEN, ""),
                    data.getString(KEY_BUNDLE_S_SECURITY, ""),
                    data.getByteArray(KEY_BUNDLE_FAST_LOGIN_EXTRA),
                    data.getBoolean(KEY_BUNDLE_IS_ACCOUNT_LOGIN, false));
        }
    }

    /**
     * The values are saved before the remote call, so they stay available for restore even when
     * that call throws.
     */
    private void remoteServiceRealLogin(IDrariRoRemoteService service, String userId, String
            serviceToken, String sSecurity, byte[] fastLoginExtra, boolean isAccount) {
        try {
            synchronized (this) {
                mLoginUserId = userId;
                mLoginServiceToken = serviceToken;
                mLoginSSecurity = sSecurity;
                mLoginExtra = fastLoginExtra;
                mLoginAccount = isAccount;
            }
            service.login(userId, serviceToken, sSecurity, fastLoginExtra, isAccount);
        } catch (RemoteException e) {
            logger().e(TAG, "serviceRealLogin...error:" + e);
        }
    }

    private void remoteServiceRealLogout(IDrariRoRemoteService service) {
        try {
            service.logout();
        } catch (RemoteException e) {
            logger().e(TAG, "remoteServiceRealLogout...error:" + e);
        }
    }

    /**
     * Same dispatch as connect: only STATE_SERVICE_CONNECT calls clearCache or clearLogFile on the
     * binder; other states are only logged.
     */
    private void handleClearCacheOrLog(boolean isCache, int state) {
        String action = (isCache) ? "clearCache" : "clearLog";
        if (state == STATE_SERVICE_CONNECT) {
            IDrariRoRemoteService service = getDrariRoRemoteService();
            if (service == null) {
                logger().w(TAG,
                        "handleClearCacheOrLog..." + action + " sate=STATE_SERVICE_CONNECT,but " +
                                "IDrariRoRemoteService is null.");
                return;
            }
            try {
                if (isCache) {
                    service.clearCache();
                    return;
                }
                service.clearLogFile();

            } catch (RemoteException e) {
                logger().e(TAG, "handleClearCacheOrLog..." + action + " error:" + e);
            }
            return;
        }
        String stateName = (state == STATE_TIMEOUT) ? "STATE_TIMEOUT" : "STATE_SERVICE_DISCONNECT";
        logger().i(TAG, "handleClearCacheOrLog..." + action + " state=" + stateName + " ignore.");
    }

    /**
     * interval picks both the log label and the remote setter. The duration comes from
     * KEY_HEART_INTERVAL in the bundle, which Bundle.getInt reads as 0 if the key is absent.
     */
    private void handleHeartIntervalAction(int interval, Message msg, int state) {
        String action;
        switch (interval) {
            case HEART_INTERVAL_INIT:
                action = "setHeartInitInterval";
                break;

            case HEART_INTERVAL_MAX:
                action = "setHeartMaxInterval";
                break;

            case HEART_INTERVAL_INCREASE:
                action = "setHeartIncreaseInterval";
                break;

            case HEART_INTERVAL_DECREASE:
                action = "setHeartDecreaseInterval";
                break;

            default:
                action = "unknown";
                break;
        }

        if (state == STATE_SERVICE_CONNECT) {
            IDrariRoRemoteService service = getDrariRoRemoteService();
            if (service == null) {
                logger().w(TAG, "handleHeartIntervalAction..." + action + " sate=STATE_SERVICE_CONNECT," +
                        "but IDrariRoRemoteService is null.");
                return;
            }
            try {
                final Bundle bundle = msg.peekData();
                if (bundle == null) {
                    logger().w(TAG, "handleHeartIntervalAction..." + action + " state=STATE_SERVICE_CONNECT," +
                            "but bundle is null.");
                    return;
                }
                int duration = bundle.getInt(KEY_HEART_INTERVAL);
                switch (interval) {
                    case HEART_INTERVAL_INIT:
                        service.setHeartInitInterval(duration);
                        break;

                    case HEART_INTERVAL_MAX:
                        service.setHeartMaxInterval(duration);
                        break;

                    case HEART_INTERVAL_INCREASE:
                        service.setHeartIncreaseInterval(duration);
                        break;

                    case HEART_INTERVAL_DECREASE:
                        service.setHeartDecreaseInterval(duration);
                        break;
                }
            } catch (RemoteException e) {
                logger().e(TAG, "handleClearCacheOrLog..." + action + " error:" + e);
            }
            return;
        }
        String stateName = (state == STATE_TIMEOUT) ? "STATE_TIMEOUT" : "STATE_SERVICE_DISCONNECT";
        logger().i(TAG, "handleClearCacheOrLog..." + action + " state=" + stateName + " ignore.");
    }

    /**
     * The bundle and request are checked before the state, so a message without a request is
     * dropped without reaching its callback. On connect the SimpleCallback is passed to
     * sendAsyncImmediately. In the other states onFailure reports whether the wait timed out or
     * the service disconnected.
     */
    private void handleSendAsync(Message msg, int state) {
        Bundle data = msg.peekData();
        if (data == null) {
            logger().w(TAG, "handleSendAsync...sendAsync,but bundle is null.");
            return;
        }
        PacketData request = data.getParcelable(KEY_BUNDLE_REQUEST);
        if (request == null) {
            logger().w(TAG, "handleSendAsync...sendAsync,but request is null.");
            return;
        }
        if (state == STATE_SERVICE_CONNECT) {
            IDrariRoRemoteService service = getDrariRoRemoteService();
            if (service == null) {
                logger().w(TAG,
                        "handleSendAsync...sendAsync sate=STATE_SERVICE_CONNECT,but " + "IDrariRoRemoteService is null.");
                if (msg.obj instanceof SimpleCallback) {
                    ((SimpleCallback) msg.obj).onFailure(request, new ResponseException(DrariRoConsts.CODE_UNKNOWN, "IDrariRoRemoteService is null."));
                }
                return;
            }
            // The public overloads always store a timeout, defaulting to -1; the 0 fallback
            // applies only if the key is missing.
            int timeout = data.getInt(KEY_BUNDLE_REQUEST_TIMEOUT, 0);
            if (msg.obj instanceof SimpleCallback) {
                sendAsyncImmediately(service, request, timeout, (SimpleCallback) msg.obj);
            }
            return;
        }

        String stateName = (state == STATE_TIMEOUT) ? "STATE_TIMEOUT" : "STATE_SERVICE_DISCONNECT";

        if (msg.obj instanceof SimpleCallback) {
            ((SimpleCallback) msg.obj).onFailure(request, (state == STATE_TIMEOUT) ? new
                    ResponseException(DrariRoConsts.CODE_UNKNOWN, "sendAsync waiting binder timeout.") : new
                    ResponseException(DrariRoConsts.CODE_UNKNOWN, "sendAsync but ipc service disconnected."));
        }
        logger().i(TAG,
                "handleClearCacheOrLog...state=" + stateName + " " + "failure.");
    }

    /**
     * The caller's callback is wrapped in SimpleACallback for the binder call. A RemoteException
     * becomes onFailure with CODE_UNKNOWN, so the caller always hears of a failed dispatch.
     */
    private void sendAsyncImmediately(IDrariRoRemoteService service, PacketData request, int timeout,
            SimpleCallback callback) {
        try {
            service.sendAsync(request, timeout, new SimpleACallback(callback));
        } catch (RemoteException e) {
            logger().e(TAG, "sendAsyncImmediately...error:" + e);
            callback.onFailure(request, new ResponseException(DrariRoConsts.CODE_UNKNOWN, e.getMessage()));
        }
    }

    /**
     * The message is posted with a delay equal to the wait time and also stored by its what. Since
     * the map is keyed by what, a second message of the same type other than a send replaces the
     * first in the map, while the older one stays posted in the handler.
     */
    private void addCachedMessage(Message newMsg, int waitBinderTimeout) {
        if (newMsg == null) {
            return;
        }
        mHandler.sendMessageDelayed(newMsg, waitBinderTimeout);
        // Each queued send keeps a key of its own, below every message type, so none replaces
        // another.
        mMessageMap.put(newMsg.what == WHAT_SEND_ASYNC ? Integer.MIN_VALUE + mQueuedSends.incrementAndGet() : newMsg.what, newMsg);
        logger().i(TAG, "addCachedMessage...msg what:" + newMsg.what);
    }

    /**
     * Drops both the map entry and every posted Handler message with this what. An earlier queued
     * request of the same type is therefore discarded rather than replayed or timed out.
     */
    private void removeCachedMessage(int msgType) {
        mMessageMap.remove(msgType);
        mHandler.removeMessages(msgType);
    }

    /**
     * Called from onServiceConnected after the binder is set. It registers pending listeners, then
     * cached ones, clearing each collection. The ByRemote helpers skip listeners already in their
     * callback map, so a listener in both a pending and a cache set is registered once.
     */
    private void checkAddListeners() {
        for (OnConnectStatusListener listener : mConnectStatusListeners) {
            if (listener != null && mDrariRoRemoteService != null) {
                addOnConnectStatusListenerByRemote(mDrariRoRemoteService, listener);
            }
        }
        mConnectStatusListeners.clear();

        if (mDrariRoRemoteService != null) {
            // Registered before any user login listener, so the saved-login state is updated on
            // every remote status change.
            addOnLoginStatusChangedListenerByRemote(mDrariRoRemoteService, mLoginStatusListener);
        }

        for (OnLoginStatusChangedListener listener : mLoginStatusChangedListeners) {
            if (listener != null && mDrariRoRemoteService != null) {
                addOnLoginStatusChangedListenerByRemote(mDrariRoRemoteService, listener);
            }
        }
        mLoginStatusChangedListeners.clear();

        for (OnPushReceivedListener listener : mPushReceivedListeners) {
            if (listener != null && mDrariRoRemoteService != null) {
                addOnPushReceivedListenerByRemote(mDrariRoRemoteService, listener);
            }
        }
        mPushReceivedListeners.clear();

        for (OnPacketReceivedListener listener : mPacketReceivedListeners) {
            if (listener != null && mDrariRoRemoteService != null) {
                addOnPacketReceivedListenerByRemote(mDrariRoRemoteService, listener);
            }
        }
        mPacketReceivedListeners.clear();

        for (OnConnectStatusListener listener : mConnectStatusCacheSet) {
            if (listener != null && mDrariRoRemoteService != null) {
                addOnConnectStatusListenerByRemote(mDrariRoRemoteService, listener);
            }
        }
        mConnectStatusCacheSet.clear();

        for (OnLoginStatusChangedListener listener : mLoginStatusCacheSet) {
            if (listener != null && mDrariRoRemoteService != null) {
                addOnLoginStatusChangedListenerByRemote(mDrariRoRemoteService, listener);
            }
        }
        mLoginStatusCacheSet.clear();

        for (OnPushReceivedListener listener : mPushReceivedCacheSet) {
            if (listener != null && mDrariRoRemoteService != null) {
                addOnPushReceivedListenerByRemote(mDrariRoRemoteService, listener);
            }
        }
        mPushReceivedCacheSet.clear();
        for (OnPacketReceivedListener listener : mPacketReceivedCacheSet) {
            if (listener != null && mDrariRoRemoteService != null) {
                addOnPacketReceivedListenerByRemote(mDrariRoRemoteService, listener);
            }
        }
        mPacketReceivedCacheSet.clear();
    }

    /**
     * Restores only when all three saved strings are non-empty and the last reported status was
     * LOGINED. When a logged-in service's connection was lost, the next onServiceConnected sends
     * connect() and then login() with the saved values. Both go straight to the binder, which is
     * already set.
     */
    private void checkAndRestoreLogin() {
        if (TextUtils.isEmpty(mLoginUserId) || TextUtils.isEmpty(mLoginServiceToken)
                || TextUtils.isEmpty(mLoginSSecurity)) {
            return;
        }
        if (!mCurrentIsLogined) {
            // 如果当前是未登录状态，就【不进行登录】
            return;
        }
        connect();
        login(mLoginUserId, mLoginServiceToken, mLoginSSecurity, mLoginExtra, mLoginAccount);
    }

    /**
     * Uses getId with autoBind false so that logging never triggers a bind; before a binder exists
     * the id is 0.
     */
    private Logger logger() {
        return DrariRoLog.get(getId(0, false));
    }

    public int getId() {
        return getId(0);
    }

    /**
     * Returns defaultId when there is no binder or the remote call throws; getId() passes 0.
     */
    public int getId(int defaultId) {
        return getId(defaultId, true);
    }

    private int getId(int defaultId, boolean isAutoBind) {
        if (isAutoBind) {
            checkAutoBindService();
        }

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            return defaultId;
        }
        try {
            return service.getId();
        } catch (RemoteException e) {
            e.printStackTrace();
            return defaultId;
        }
    }

    public String getLogPath() {
        return getLogPath("");
    }

    /**
     * Like the other queries, it answers from the binder and never waits for one; without a binder
     * or on RemoteException it returns defaultValue, "" for the no-argument form.
     */
    @SuppressWarnings("WeakerAccess")
    public String getLogPath(String defaultValue) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            return defaultValue;
        }
        try {
            return service.getLogPath();
        } catch (RemoteException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Returns false both when no binder exists and when the remote call fails, so false does not
     * prove the remote state.
     */
    public boolean isConnectCalled() {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            return false;
        }
        try {
            return service.isConnectedCalled();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isConnected() {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            return false;
        }
        try {
            return service.isConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * ConnectStatus.NONE is the fallback both with no binder and on a RemoteException.
     */
    public ConnectStatus getConnectStatus() {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            return ConnectStatus.NONE;
        }
        try {
            return service.getConnectStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            return ConnectStatus.NONE;
        }
    }

    public void connect() {
        connect(defaultWaitBinderTimeout);
    }

    /**
     * Without a binder, any queued connect and disconnect are dropped first, so only this connect
     * remains. With waitBinderTimeout <= 0 nothing is queued and the call is only logged.
     */
    @SuppressWarnings("WeakerAccess")
    public void connect(int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "connect...IDrariRoRemoteService is null and waiBinderTimeout is " +
                        waitBinderTimeout);
                return;
            }
            removeCachedMessage(WHAT_CONNECT);
            removeCachedMessage(WHAT_DISCONNECT);
            Message message = Message.obtain();
            message.what = WHAT_CONNECT;
            addCachedMessage(message, waitBinderTimeout);
            return;
        }
        try {
            service.connect();
        } catch (RemoteException e) {
            logger().w(TAG, "connect...error:" + e);
        }
    }

    public void disconnect() {
        disconnect(defaultWaitBinderTimeout);
    }

    @SuppressWarnings("WeakerAccess")
    public void disconnect(int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "disconnect...IDrariRoRemoteService is null " +
                        "and waiBinderTimeout is " + waitBinderTimeout);
                return;
            }
            removeCachedMessage(WHAT_DISCONNECT);
            Message message = Message.obtain();
            message.what = WHAT_DISCONNECT;
            addCachedMessage(message, waitBinderTimeout);
            return;
        }
        try {
            service.disconnect();
        } catch (RemoteException e) {
            logger().w(TAG, "disconnect...error:" + e);
        }
    }

    public void reconnect() {
        reconnect(defaultWaitBinderTimeout);
    }

    /**
     * Without a binder it falls back to connect(waitBinderTimeout), so a plain connect is queued
     * instead of a reconnect.
     */
    public void reconnect(int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            connect(waitBinderTimeout);
            return;
        }
        try {
            service.reconnect();
        } catch (RemoteException e) {
            logger().w(TAG, "reconnect...error:" + e);
        }
    }

    /**
     * Null is ignored. Without a binder the listener waits in the pending set until
     * checkAddListeners registers it.
     */
    public void addOnConnectStatusListener(OnConnectStatusListener listener) {
        checkAutoBindService();

        if (listener == null) {
            return;
        }
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            mConnectStatusListeners.add(listener);
            return;
        }
        addOnConnectStatusListenerByRemote(service, listener);
    }

    /**
     * A listener already in the map is not registered again. The map entry is written only after
     * the remote add succeeds, so after a RemoteException the listener is neither registered nor
     * recorded.
     */
    private void addOnConnectStatusListenerByRemote(IDrariRoRemoteService iDrariRoRemoteService,
            OnConnectStatusListener listener) {
        try {
            if (mConnectStatusMap.containsKey(listener)) {
                return;
            }
            SimpleConnectStatusCallback callback = new SimpleConnectStatusCallback(listener);
            iDrariRoRemoteService.addConnectStatusCallback(callback);
            mConnectStatusMap.put(listener, callback);
        } catch (RemoteException e) {
            logger().w(TAG, "addOnConnectStatusListenerByRemote...error:" + e);
        }
    }

    public void removeOnConnectStatusListener(OnConnectStatusListener listener) {
        checkAutoBindService();

        if (listener == null) {
            return;
        }
        IDrariRoRemoteService service = getDrariRoRemoteService();
        // Without a binder only local bookkeeping is dropped, including a listener saved in the
        // cache set by an unbind, so it is not registered again on the next connect.
        if (service == null) {
            mConnectStatusListeners.remove(listener);
            mConnectStatusMap.remove(listener);
            mConnectStatusCacheSet.remove(listener);
            return;
        }
        // The remote side is identified by the callback object created at registration, so the map
        // must supply it; a listener never registered remotely gets no remote call.
        ConnectStatusCallback callback = mConnectStatusMap.remove(listener);
        if (callback != null) {
            try {
                service.removeConnectStatusCallback(callback);
            } catch (RemoteException e) {
                logger().w(TAG, "removeOnConnectStatusListener...error:" + e);
            }
        }
    }

    /**
     * The local collections are cleared even without a binder; the remote removal runs only when
     * one exists.
     */
    public void removeAllOnConnectStatusListeners() {
        checkAutoBindService();

        mConnectStatusListeners.clear();
        mConnectStatusMap.clear();
        mConnectStatusCacheSet.clear();
        IDrariRoRemoteService ims = getDrariRoRemoteService();
        if (ims != null) {
            try {
                ims.removeAllConnectStatusCallbacks();
            } catch (RemoteException e) {
                logger().w(TAG, "removeAllOnConnectStatusListeners...error:" + e);
            }
        }
    }

    public void login(String userId, String serviceToken, String sSecurity, boolean isAccount) {
        login(userId, serviceToken, sSecurity, isAccount, defaultWaitBinderTimeout);
    }

    @SuppressWarnings("WeakerAccess")
    public void login(String userId, String serviceToken, String sSecurity, boolean isAccount,
            int waitBinderTimeout) {
        // These overloads pass no fast-login extra (null) and the default wait.
        login(userId, serviceToken, sSecurity, null, isAccount, waitBinderTimeout);

    }

    public void login(String userId, String serviceToken, String sSecurity,
            byte[] fastLoginExtra, boolean isAccount) {
        login(userId, serviceToken, sSecurity, fastLoginExtra, isAccount, defaultWaitBinderTimeout);
    }

    /**
     * Without a binder, queued login and logout are both dropped first, so only this login
     * remains, with its arguments in the message bundle. The arguments are saved for restore only
     * when the login is actually sent, in remoteServiceRealLogin.
     */
    @SuppressWarnings("WeakerAccess")
    public void login(String userId, String serviceToken, String sSecurity,
            byte[] fastLoginExtra, boolean isAccount, int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "login...IDrariRoRemoteService is null and waiBinderTimeout is " +
                        waitBinderTimeout);
                return;
            }
            removeCachedMessage(WHAT_LOGIN);
            removeCachedMessage(WHAT_LOGOUT);
            Message message = Message.obtain();
            message.what = WHAT_LOGIN;
            Bundle data = message.getData();
            data.putString(KEY_BUNDLE_USER_ID, userId);
            data.putString(KEY_BUNDLE_SERVICE_TOKEN, serviceToken);
            data.putString(KEY_BUNDLE_S_SECURITY, sSecurity);
            data.putByteArray(KEY_BUNDLE_FAST_LOGIN_EXTRA, fastLoginExtra);
            data.putBoolean(KEY_BUNDLE_IS_ACCOUNT_LOGIN, isAccount);
            addCachedMessage(message, waitBinderTimeout);
            return;
        }
        remoteServiceRealLogin(service, userId, serviceToken, sSecurity, fastLoginExtra, isAccount);
    }

    public void logout() {
        logout(defaultWaitBinderTimeout);
    }

    @SuppressWarnings("WeakerAccess")
    public void logout(int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "logout...IDrariRoRemoteService is null and waiBinderTimeout is " +
                        waitBinderTimeout);
                return;
            }
            removeCachedMessage(WHAT_LOGOUT);
            Message message = Message.obtain();
            message.what = WHAT_LOGOUT;
            addCachedMessage(message, waitBinderTimeout);
            return;
        }
        remoteServiceRealLogout(service);
    }

    /**
     * Returns null when there is no binder or the remote call fails.
     */
    public String getUserId() {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            return null;
        }
        try {
            return service.getUserId();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isLogin() {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            return false;
        }
        try {
            return service.isLogin();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when no binder exists or the remote call fails.
     */
    public boolean hasLoginAction() {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            return false;
        }
        try {
            return service.hasLoginAction();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void addOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        checkAutoBindService();

        // The listener is logged before the null check, so a null listener still appears in the
        // log.
        logger().d(TAG, "addOnLoginStatusChangedListener...listener:" + listener);
        if (listener == null) {
            return;
        }
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            mLoginStatusChangedListeners.add(listener);
            return;
        }
        addOnLoginStatusChangedListenerByRemote(service, listener);
    }

    private void addOnLoginStatusChangedListenerByRemote(IDrariRoRemoteService iDrariRoRemoteService,
            OnLoginStatusChangedListener listener) {
        try {
            if (mLoginStatusMap.containsKey(listener)) {
                return;
            }
            SimpleLoginStatusCallback callback = new SimpleLoginStatusCallback(listener);
            iDrariRoRemoteService.addLoginStatusChangedCallback(callback);
            mLoginStatusMap.put(listener, callback);
        } catch (RemoteException e) {
            logger().w(TAG, "addOnLoginStatusChangeListenerByRemote...error:" + e);
        }
    }

    /**
     * Without a binder only local bookkeeping is dropped, the cache set included, so the listener
     * is not registered again on the next connect.
     */
    public void removeOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        checkAutoBindService();

        if (listener == null) {
            return;
        }
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            mLoginStatusChangedListeners.remove(listener);
            mLoginStatusMap.remove(listener);
            mLoginStatusCacheSet.remove(listener);
            return;
        }
        LoginStatusCallback callback = mLoginStatusMap.remove(listener);
        if (callback != null) {
            try {
                service.removeLoginStatusChangedCallback(callback);
            } catch (RemoteException e) {
                logger().w(TAG, "removeOnLoginStatusChangedListener...error:" + e);
            }
        }
    }

    /**
     * The local collections are cleared first; the remote callbacks are removed only when a binder
     * exists.
     */
    public void removeAllOnLoginStatusChangedListeners() {
        checkAutoBindService();

        mLoginStatusChangedListeners.clear();
        mLoginStatusMap.clear();
        mLoginStatusCacheSet.clear();
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service != null) {
            try {
                service.removeAllLoginStatusChangedCallbacks();
            } catch (RemoteException e) {
                logger().w(TAG, "removeAllOnLoginStatusChangedListeners...error:" + e);
            }
        }
    }

    /**
     * Null is ignored; without a binder the listener waits in mPushReceivedListeners for the next
     * connect.
     */
    public void addOnPushReceivedListener(OnPushReceivedListener listener) {
        checkAutoBindService();

        if (listener == null) {
            return;
        }
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            mPushReceivedListeners.add(listener);
            return;
        }
        addOnPushReceivedListenerByRemote(service, listener);
    }

    /**
     * Same rule as the other ByRemote helpers: the map is filled only after a successful remote
     * add, and an already mapped listener is skipped.
     */
    private void addOnPushReceivedListenerByRemote(IDrariRoRemoteService iDrariRoRemoteService,
            OnPushReceivedListener listener) {
        try {
            if (mPushReceivedMap.containsKey(listener)) {
                return;
            }
            SimplePushReceivedCallback callback = new SimplePushReceivedCallback(listener);
            iDrariRoRemoteService.addPushReceivedCallback(callback);
            mPushReceivedMap.put(listener, callback);
        } catch (RemoteException e) {
            logger().w(TAG, "addOnPushReceivedListenerByRemote...error:" + e);
        }
    }

    /**
     * Mirrors removeOnConnectStatusListener: local cleanup without a binder, remote removal
     * through the stored callback with one.
     */
    public void removeOnPushReceivedListener(OnPushReceivedListener listener) {
        checkAutoBindService();

        if (listener == null) {
            return;
        }
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            mPushReceivedListeners.remove(listener);
            mPushReceivedMap.remove(listener);
            mPushReceivedCacheSet.remove(listener);
            return;
        }
        PushReceivedCallback callback = mPushReceivedMap.remove(listener);
        if (callback != null) {
            try {
                service.removePushReceivedCallback(callback);
            } catch (RemoteException e) {
                logger().w(TAG, "removeOnPushReceivedListener...error:" + e);
            }
        }
    }

    public void removeAllOnPushReceivedListeners() {
        checkAutoBindService();

        mPushReceivedListeners.clear();
        mPushReceivedMap.clear();
        mPushReceivedCacheSet.clear();
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service != null) {
            try {
                service.removeAllPushReceivedCallbacks();
            } catch (RemoteException e) {
                logger().w(TAG, "removeAllOnPushReceivedListeners...error:" + e);
            }
        }
    }

    /**
     * Null is ignored; without a binder the listener waits in mPacketReceivedListeners for
     * checkAddListeners.
     */
    public void addOnPacketReceivedListener(OnPacketReceivedListener listener) {
        checkAutoBindService();

        if (listener == null) {
            return;
        }
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            mPacketReceivedListeners.add(listener);
            return;
        }
        addOnPacketReceivedListenerByRemote(service, listener);
    }

    private void addOnPacketReceivedListenerByRemote(IDrariRoRemoteService iDrariRoRemoteService,
            OnPacketReceivedListener listener) {
        try {
            if (mPacketReceivedMap.containsKey(listener)) {
                return;
            }
            SimplePacketReceivedCallback callback = new SimplePacketReceivedCallback(listener);
            iDrariRoRemoteService.addPacketReceivedCallback(callback);
            mPacketReceivedMap.put(listener, callback);
        } catch (RemoteException e) {
            logger().w(TAG, "addOnPacketReceivedListenerByRemote...error:" + e);
        }
    }

    /**
     * Without a binder the listener is removed from all three local collections; with one, only a
     * remotely registered listener triggers a remote removal.
     */
    public void removeOnPacketReceivedListener(OnPacketReceivedListener listener) {
        checkAutoBindService();

        if (listener == null) {
            return;
        }
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            mPacketReceivedListeners.remove(listener);
            mPacketReceivedMap.remove(listener);
            mPacketReceivedCacheSet.remove(listener);
            return;
        }
        PacketReceivedCallback callback = mPacketReceivedMap.remove(listener);
        if (callback != null) {
            try {
                service.removePacketReceivedCallback(callback);
            } catch (RemoteException e) {
                logger().w(TAG, "removeOnPacketReceivedListener...error:" + e);
            }
        }
    }

    public void removeAllOnPacketReceivedListeners() {
        checkAutoBindService();

        mPacketReceivedListeners.clear();
        mPacketReceivedMap.clear();
        mPacketReceivedCacheSet.clear();
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service != null) {
            try {
                service.removeAllPacketReceivedCallbacks();
            } catch (RemoteException e) {
                logger().w(TAG, "removeAllOnPacketReceivedListeners...error:" + e);
            }
        }
    }

    /**
     * Passes -1 as the request timeout, which is handed to the remote sendSync unchanged.
     */
    public PacketData sendSync(PacketData request) throws ResponseException {
        return sendSync(request, -1);
    }

    @SuppressWarnings("WeakerAccess")
    public PacketData sendSync(PacketData request, int timeout) throws ResponseException {
        return sendSync(request, timeout, defaultWaitBinderTimeout);
    }

    /**
     * When no binder exists it blocks the calling thread for up to waitBinderTimeout milliseconds
     * on mLock, waking early on a notifyAll. ServiceConnection callbacks arrive on the main
     * thread, so a wait made on the main thread cannot be ended early by onServiceConnected and
     * lasts the full timeout.
     */
    @SuppressWarnings("WeakerAccess")
    public PacketData sendSync(PacketData request, int timeout,
            int waitBinderTimeout) throws ResponseException {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null && waitBinderTimeout > 0) {
            synchronized (mLock) {
                try {
                    mLock.wait(waitBinderTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Read again after the wait, since a notifyAll can come from a reset as well as from a new
        // binder; a wait that times out returns without any signal.
        service = getDrariRoRemoteService();
        if (service == null) {
            throw new ResponseException(DrariRoConsts.CODE_UNKNOWN, "IDrariRoRemoteService is null.");
        }
        try {
            SyncResponse response = service.sendSync(request, timeout);
            if (response == null) {
                throw new ResponseException(DrariRoConsts.CODE_RESPONSE_ERROR, "binder sendSync return null.");
            }
            // A failed response, or a successful one with a null payload, throws the remote's own
            // exception when it carries one, else CODE_RESPONSE_ERROR.
            if (!response.isSuccess() || response.getResponse() == null) {
                if (response.getException() != null) {
                    throw response.getException();
                }
                throw new ResponseException(DrariRoConsts.CODE_RESPONSE_ERROR, "response error.");
            }
            return response.getResponse();
        } catch (RemoteException e) {
            e.printStackTrace();
            // A binder failure is reported as CODE_UNKNOWN with the RemoteException's message.
            throw new ResponseException(DrariRoConsts.CODE_UNKNOWN, e.getMessage());
        }
    }

    public void sendAsync(PacketData request, SimpleCallback callback) {
        sendAsync(request, -1, callback);
    }

    public void sendAsync(PacketData request, int timeout, SimpleCallback callback) {
        sendAsync(request, timeout, defaultWaitBinderTimeout, callback);
    }

    /**
     * Queued sends never replace one another: no earlier send is removed and each gets its own map
     * key. With no binder and waitBinderTimeout <= 0, onFailure is called at once, so callback
     * must not be null there.
     */
    @SuppressWarnings("WeakerAccess")
    public void sendAsync(PacketData request, int timeout, int waitBinderTimeout,
            SimpleCallback callback) {
        checkAutoBindService();
        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                callback.onFailure(request, new ResponseException(DrariRoConsts.CODE_UNKNOWN, "IDrariRoRemoteService is " +
                        "null."));
                return;
            }
            Message msg = Message.obtain();
            msg.what = WHAT_SEND_ASYNC;
            msg.obj = callback;
            Bundle data = msg.getData();
            data.putParcelable(KEY_BUNDLE_REQUEST, request);
            data.putInt(KEY_BUNDLE_REQUEST_TIMEOUT, timeout);
            addCachedMessage(msg, waitBinderTimeout);
            return;
        }
        sendAsyncImmediately(service, request, timeout, callback);
    }

    public void clearCache() {
        clearCache(defaultWaitBinderTimeout);
    }

    @SuppressWarnings("WeakerAccess")
    public void clearCache(int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG, "clearCache...IDrariRoRemoteService is null and waitBinderTimeout " +
                        "is " + waitBinderTimeout);
                return;
            }
            removeCachedMessage(WHAT_CLEAR_CACHE);
            Message message = Message.obtain();
            message.what = WHAT_CLEAR_CACHE;
            addCachedMessage(message, waitBinderTimeout);
            return;
        }
        try {
            service.clearCache();
        } catch (RemoteException e) {
            logger().e(TAG, "clearCache...error:" + e);
        }
    }

    public void clearLogFile() {
        clearLogFile(defaultWaitBinderTimeout);
    }

    @SuppressWarnings("WeakerAccess")
    public void clearLogFile(int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG,
                        "clearLogFile...IDrariRoRemoteService is null and waitBinderTimeout is " +
                                waitBinderTimeout);
                return;
            }
            removeCachedMessage(WHAT_CLEAR_LOG);
            Message message = Message.obtain();
            message.what = WHAT_CLEAR_LOG;
            addCachedMessage(message, waitBinderTimeout);
            return;
        }
        try {
            service.clearLogFile();
        } catch (RemoteException e) {
            logger().e(TAG, "clearLogFile...error:" + e);
        }
    }

    public void setHeartInitInterval(int interval) {
        setHeartInitInterval(interval, defaultWaitBinderTimeout);
    }

    @SuppressWarnings("WeakerAccess")
    public void setHeartInitInterval(int interval, int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG,
                        "setHeartInitInterval...IDrariRoRemoteService is null and waitBinderTimeout " +
                                "is " + waitBinderTimeout);
                return;
            }
            removeCachedMessage(WHAT_HEART_INIT);
            Message message = Message.obtain();
            message.what = WHAT_HEART_INIT;
            Bundle bundle = message.getData();
            bundle.putInt(KEY_HEART_INTERVAL, interval);
            addCachedMessage(message, waitBinderTimeout);
            return;
        }
        try {
            service.setHeartInitInterval(interval);
        } catch (RemoteException e) {
            logger().e(TAG, "setHeartInitInterval...error:" + e);
        }
    }

    public void setHeartMaxInterval(int interval) {
        setHeartMaxInterval(interval, defaultWaitBinderTimeout);
    }

    @SuppressWarnings("WeakerAccess")
    public void setHeartMaxInterval(int interval, int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG,
                        "setHeartMaxInterval...IDrariRoRemoteService is null and waitBinderTimeout " +
                                "is " + waitBinderTimeout);
                return;
            }
            removeCachedMessage(WHAT_HEART_MAX);
            Message message = Message.obtain();
            message.what = WHAT_HEART_MAX;
            Bundle bundle = message.getData();
            bundle.putInt(KEY_HEART_INTERVAL, interval);
            addCachedMessage(message, waitBinderTimeout);
            return;
        }
        try {
            service.setHeartMaxInterval(interval);
        } catch (RemoteException e) {
            logger().e(TAG, "setHeartMaxInterval...error:" + e);
        }
    }

    public void setHeartIncreaseInterval(int interval) {
        setHeartIncreaseInterval(interval, defaultWaitBinderTimeout);
    }

    @SuppressWarnings("WeakerAccess")
    public void setHeartIncreaseInterval(int interval, int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG,
                        "setHeartIncreaseInterval...IDrariRoRemoteService is null and " + "waitBinderTimeout" +
                                " is " + waitBinderTimeout);
                return;
            }
            removeCachedMessage(WHAT_HEART_INCREASE);
            Message message = Message.obtain();
            message.what = WHAT_HEART_INCREASE;
            Bundle bundle = message.getData();
            bundle.putInt(KEY_HEART_INTERVAL, interval);
            addCachedMessage(message, waitBinderTimeout);
            return;
        }
        try {
            service.setHeartIncreaseInterval(interval);
        } catch (RemoteException e) {
            logger().e(TAG, "setHeartIncreaseInterval...error:" + e);
        }
    }

    public void setHeartDecreaseInterval(int interval) {
        setHeartDecreaseInterval(interval, defaultWaitBinderTimeout);
    }

    @SuppressWarnings("WeakerAccess")
    public void setHeartDecreaseInterval(int interval, int waitBinderTimeout) {
        checkAutoBindService();

        IDrariRoRemoteService service = getDrariRoRemoteService();
        if (service == null) {
            if (waitBinderTimeout <= 0) {
                logger().w(TAG,
                        "setHeartDecreaseInterval...IDrariRoRemoteService is null and " + "waitBinderTimeout" +
                                " is " + waitBinderTimeout);
                return;
            }
            removeCachedMessage(WHAT_HEART_DECREASE);
            Message message = Message.obtain();
            message.what = WHAT_HEART_DECREASE;
            Bundle bundle = message.getData();
            bundle.putInt(KEY_HEART_INTERVAL, interval);
            addCachedMessage(message, waitBinderTimeout);
            return;
        }
        try {
            service.setHeartDecreaseInterval(interval);
        } catch (RemoteException e) {
            logger().e(TAG, "setHeartDecreaseInterval...error:" + e);
        }
    }
}
