/*
 * Adapts the core link client for the SDK. ClientBuilder builds it from DrariRoOptions and also
 * acts as its heartbeat factory. Core link events are routed to the single packetListener field.
 * Incoming frames are parsed on the dispatcher's internal executor, and only push packets or
 * packets with seq 0 reach the listener. After each successful connect, any handshake still in
 * flight is cancelled and a new one runs synchronously on the callback's thread. A forced connect
 * registers an app-status listener so that a return to the foreground can retry through a lazily
 * created ForegroundRetryConnectManager, and an active disconnect unregisters it.
 */
package com.mi.drariro.sdk.channel;

import android.text.TextUtils;

import com.mi.drariro.core.CoreLinkClient;
import com.mi.drariro.core.CoreRetryConnectManager;
import com.mi.drariro.core.IHeartbeatProtocol;
import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.core.Request;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.bean.CoreConnectionInfo;
import com.mi.drariro.core.bean.NetState;
import com.mi.drariro.core.connection.BaseCoreCallDispatcher;
import com.mi.drariro.core.connection.RealLinkCall;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.heartbeat.BaseHeartbeatStrategy;
import com.mi.drariro.core.heartbeat.HeartbeatFactory;
import com.mi.drariro.core.heartbeat.OnHeartbeatDeadListener;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.session2.PushConfig;
import com.mi.drariro.sdk.session2.RequestConfig;
import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.data.RequestBuilder;
import com.mi.drariro.sdk.utils.DrariRoAppLifecycle;
import com.mi.drariro.sdk.utils.OnAppStatusChangedListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 用于底层交互的连接通道，所有底层交互都从这里发出，上层不用关心如何发的，只需要关注回调
 */
public final class RealLinkClient extends CoreLinkClient implements
        RealLinkClientApi {

    /**
     * Read once from the options at construction and passed unchanged to the
     * ForegroundRetryConnectManager.
     */
    public final boolean backgroundActivityEnabled;
    /**
     * Every connection-state callback and disconnect reset this flag to false; getAndSet is used
     * only for the write, and the old value is discarded.
     */
    public final AtomicBoolean connectPending = new AtomicBoolean(false);
    /**
     * The handshake call currently in flight; it is volatile for lock-free reads, but it is
     * cancelled and replaced only while holding this instance's monitor, in onConnected and
     * disconnect.
     */
    public volatile RealLinkCall activeCall;
    /**
     * Supplies the send, receive and push configs, the options, the device info and the retry
     * count that the overrides below delegate to.
     */
    public final ClientDataHelper dataHelper;

    /**
     * This is one final instance, so the object registered in connect is the same object
     * disconnect later unregisters.
     */
    public final OnAppStatusChangedListener appStatusListener = new OnAppStatusChangedListener() {
        @Override
        public void onAppStatusChanged(boolean isForeground) {
            // Only the return to the foreground triggers work, as retries may wait for it; the move
            // to background does nothing here. The retry runs when the link is down, or in state 3
            // or 4.
            if (isForeground) {
                int currentState = getCurrentState();
                if (!isConnected()
                        || currentState == 3
                        || currentState == 4) {
                    // Anything thrown by the retry is logged and swallowed, so it never reaches
                    // the code that delivers the app-status change.
                    try {
                        getCoreRetryConnectManager()
                                .retryConnect(true, true);
                    } catch (Throwable e) {
                        DrariRoLog.get(getId()).e("RealLinkClient", "retry connect error:" + e);
                    }
                }
            }
        }
    };

    /**
     * dataHelper is assigned before the listener is installed, because the listener's receive path
     * reads dataHelper.sendConfig().
     */
    public RealLinkClient(ClientBuilder builder) {
        super(builder);
        this.dataHelper = ClientBuilder.optionsOf(builder)
                .getDrariRoDataHelper();
        backgroundActivityEnabled = ClientBuilder.optionsOf(builder)
                .isBackgroundActivityEnable();
        // 本类的setLinkListener被禁用，这里直接交给父类
        super.setLinkListener(new CoreLinkListener() {

            @Override
            public void onCallReceiveFail(String seqId, CoreException e) {
                if (packetListener != null) {
                    packetListener.onCallReceiveFail(seqId, e);
                }
            }

            @Override
            public void onCallReceive(final String seqId,
                    byte[] messageBody, final byte[] others) {
                // Parsing runs on the dispatcher's internal executor instead of the calling
                // thread; packetListener is checked again inside the task, so the listener set at
                // run time is the one that counts.
                dispatcher().getInternalExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (packetListener != null) {
                            // The packet is parsed from the extra bytes together with the current
                            // send config; a null result means nothing is delivered.
                            PacketData data = LogFileUtils.parsePacketData(RealLinkClient.this, others,
                                    dataHelper.sendConfig());
                            // 只有推送包（或seq为0的包）才交给监听者
                            if (data != null && (data.isPushPacket() || data.getSeqId() == 0)) {
                                packetListener.onPushArrived(data);
                            }
                        }
                    }
                });
            }

            @Override
            public void onDisconnecting(boolean hasReconnectTask, boolean isConnectionClosed, CoreException e) {
                // Each state callback clears connectPending before it forwards the event, so the
                // flag is already false when the listener sees the event.
                connectPending.getAndSet(false);
                if (packetListener != null) {
                    packetListener.onDisconnecting(hasReconnectTask, isConnectionClosed, e);
                }
            }

            @Override
            public void onDisconnected(boolean hasReconnectTask, boolean isConnectionClosed, CoreException e) {
                connectPending.getAndSet(false);
                if (packetListener != null) {
                    packetListener.onDisconnected(hasReconnectTask, isConnectionClosed, e);
                }

            }

            @Override
            public void onConnecting() {
                connectPending.getAndSet(false);
                if (packetListener != null) {
                    packetListener.onConnecting();
                }
            }

            @Override
            public void onConnected(String seqId) {
                connectPending.getAndSet(false);
                if (packetListener != null) {
                    packetListener.onConnected(seqId);
                }
                // 连接成功后取消旧的握手请求，再同步发起新的握手
                RealLinkCall realLinkCall;
                // The old call is cancelled and the new one created under the same monitor that
                // disconnect uses, so a concurrent disconnect cannot run between the two steps and
                // leave a stale call behind.
                synchronized (RealLinkClient.this) {
                    RealLinkClient client = RealLinkClient.this;
                    if (client.activeCall != null) {
                        client.activeCall.cancel();
                        client.activeCall = null;
                    }
                    realLinkCall = newHandshakeCall();
                }
                // execute blocks outside the lock, so disconnect can take the monitor and cancel
                // this call while it is waiting.
                try {
                    Response response = realLinkCall.execute();
                    if (packetListener != null) {
                        // The handshake response is reported under the seqId of the connect event,
                        // not under a seq of its own.
                        packetListener.onPacketReceived(seqId, LogFileUtils.toPacketData(response));
                    }
                } catch (CoreException e) {
                    e.printStackTrace();
                    if (packetListener != null) {
                        // The failure is reported only when a listener is set, and it always
                        // carries the same fixed reason string; only CoreException is caught here.
                        isCanRetryConnect();
                        packetListener.onHandshakeFailed("onHandshakeFail");
                    }
                }
            }

            @Override
            public void onConnectFailed(boolean isAirplaneMode,
                    boolean isNetWorkAvailable, CoreException e) {
                connectPending.getAndSet(false);
                if (packetListener != null) {
                    packetListener.onConnectFailed(isAirplaneMode, isNetWorkAvailable, e);
                }
            }
        });
    }

    /**
     * Uses super.newCall, which skips this class's newCall overrides, so the handshake is not a
     * PacketLinkCall; network checking is skipped and longConn is false. The assignment to
     * activeCall assumes the caller holds the instance monitor, as onConnected does.
     */
    private RealLinkCall newHandshakeCall() {
        return activeCall = super.newCall(RequestBuilder.createHandshake(), true, false);
    }

    @Override
    public RequestConfig getSendConfig() {
        return this.dataHelper.sendConfig();
    }

    @Override
    public DrariRoOptions getOptions() {
        return this.dataHelper.options;
    }

    @Override
    public void connect(boolean force) {
        // Only a forced connect registers the background listener. Registering the same listener
        // again on each forced connect is left to DrariRoAppLifecycle.
        if (force) {
            // Registration happens before super.connect, so a foreground change during the connect
            // attempt is already observed.
            DrariRoAppLifecycle.get().registerAppStatusChangedListener(appStatusListener);
        }

        super.connect(force);
    }

    @Override
    public RequestConfig getReceiveConfig() {
        return this.dataHelper.receiveConfig();
    }

    @Override
    public void disconnect(boolean active, CoreException e) {
        // An active disconnect is final and removes the listener; a passive one keeps it, so the
        // return to the foreground can retry.
        if (active) {
            DrariRoAppLifecycle.get().unregisterAppStatusChangedListener(appStatusListener);
        }
        // Order is: unregister if active, clear the pending flag, let the core disconnect, then
        // cancel any handshake under the monitor shared with onConnected.
        connectPending.getAndSet(false);
        super.disconnect(active, e);
        synchronized (this) {
            if (activeCall != null) {
                activeCall.cancel();
                activeCall = null;
            }
        }
    }

    @Override
    public PushConfig getPushConfig() {
        return dataHelper.pushConfig();
    }

    public final AdaptiveHeartbeatStrategy getCustomHeartbeatStrategy() {
        // Returns null whenever the core's strategy is not an AdaptiveHeartbeatStrategy, for
        // example before ClientBuilder.create has supplied one.
        BaseHeartbeatStrategy hbstrat = getHeartbeatStrategy();
        if (hbstrat instanceof AdaptiveHeartbeatStrategy) {
            return (AdaptiveHeartbeatStrategy) hbstrat;
        }
        return null;
    }

    @Override
    public CoreRetryConnectManager getCoreRetryConnectManager() {
        // Lazily created with double-checked locking on this instance, the same monitor that
        // guards activeCall; the background flag decides how the manager treats background
        // retries.
        if (mCoreRetryConnectManager == null) {
            synchronized (this) {
                if (mCoreRetryConnectManager == null) {
                    mCoreRetryConnectManager = new ForegroundRetryConnectManager(this,
                            backgroundActivityEnabled);
                }
            }
        }
        return mCoreRetryConnectManager;
    }

    @Override
    public String getDeviceInfo() {
        ClientDataHelper dh = this.dataHelper;
        // TextUtils.isEmpty is true for both null and "", so either one triggers a refresh; if
        // deviceInfo is still null afterwards, "" is returned instead of null.
        if (TextUtils.isEmpty(dh.deviceInfo)) {
            dh.refreshDeviceInfo();
        }
        return dh.deviceInfo == null ? "" : dh.deviceInfo;
    }

    @Override
    public void setLinkListener(CoreLinkListener linkListener) {
        // Always throws, so code outside the constructor cannot replace the internal listener;
        // callers receive events only by assigning packetListener.
        throw new RuntimeException("\u4e0d\u4f7f\u7528\u8be5\u65b9\u6cd5,\u8bf7\u4f7f\u7528setRealLinkListener");
    }

    /**
     * Both overloads build an identical PacketLinkCall with the current send config; the longConn
     * argument of the second does not change the result.
     */
    @Override
    public RealLinkCall newCall(Request request, boolean skipNetChecking) {
        return new PacketLinkCall(this, request, skipNetChecking, dataHelper.sendConfig());
    }

    @Override
    public RealLinkCall newCall(Request request, boolean skipNetChecking, boolean longConn) {
        return new PacketLinkCall(this, request, skipNetChecking, dataHelper.sendConfig());
    }

    @Override
    public int getRetryTimes() {
        // Reads the shared retry counter kept in dataHelper instead of a count held by the core
        // client.
        return dataHelper.retryCount.get();
    }

    public void updateCanRetryConnect(boolean e) {
        setCanRetryConnect(e);
    }

    public void applyConnectionInfo(CoreConnectionInfo info) {
        updateCoreConnectionInfo(info);
    }

    /**
     * Acts both as the builder and as the HeartbeatFactory it registers on itself, so the adaptive
     * strategy is created later through create, using these options and the heart interval fields.
     */
    public static class ClientBuilder extends CoreLinkClient.Builder implements HeartbeatFactory {
        public final DrariRoOptions options;
        /**
         * Each interval field overrides the matching option only when it is positive. They are
         * read when create runs, so they must be set before the strategy is made. For example,
         * heartMaxInterval = 0 uses options.getHeartMaxInterval(), while 30 uses 30.
         */
        public int heartInitInterval, heartMaxInterval, heartIncreaseInterval, heartDecreaseInterval;

        public ClientBuilder(DrariRoOptions drariRoOptions) {
            super(drariRoOptions.getId());
            this.options = drariRoOptions;

            // A null option falls back to 3 retry attempts.
            int tmpMaxRetryConnectTimes = drariRoOptions
                    .getMaxRetryConnectTimes() == null ? 3
                    : drariRoOptions
                    .getMaxRetryConnectTimes().intValue();
            // A null option falls back to 1000 * 60 * 4 = 240000 for the short-connection
            // keep-alive.
            int tmpShortAlive = drariRoOptions.getShortConnectionKeepAlive() == null ? 1000 * 60
                    * 4
                    : drariRoOptions.getShortConnectionKeepAlive();
            ShortHeartbeatStrategy strategy =
                    new ShortHeartbeatStrategy(drariRoOptions.getId(), tmpShortAlive);
            // Read and write package sizes are fixed at 2048 and the core's automatic heartbeat is
            // off. The connection is long only when the link mode equals 0. The chain works
            // because each setter returns the builder.
            setRequestDataConverter(drariRoOptions.getRequestDataConverter()).setReadPackageBytes(2048).setWritePackageBytes(2048)
                    .setAutoHeart(Boolean.FALSE)
                    .setResendWhenNetChangedEnable(drariRoOptions.isResendWhenNetChangedEnable())
                    .setMaxWriteDataMB(drariRoOptions.getMaxWriteDataMB())
                    .setMaxReadDataMB(drariRoOptions.getMaxReadDataMB())
                    .setHeartBeatProtocol(drariRoOptions.getHeartBeatProtocol())
                    .setReaderProtocol(drariRoOptions.getReaderProtocol())
                    .setDispatcher(drariRoOptions.getDispatcher())
                    .setTimeout(drariRoOptions.getRequestTimeout())
                    .setLongConnection(drariRoOptions.getLinkMode() == 0)
                    .setCanRetryConnect(drariRoOptions.getCanRetryConnect())
                    .setSocketConnectTimeout(drariRoOptions.getConnectTimeout())
                    .setShortHeartbeatStrategy(strategy)
                    .setMaxRetryConnectTimes(tmpMaxRetryConnectTimes)
                    .setHeartbeatFactory(this);
        }

        /**
         * Static accessor used by the RealLinkClient constructor to reach the options through the
         * builder it is given.
         */
        public static DrariRoOptions optionsOf(ClientBuilder builder) {
            return builder.options;
        }

        /**
         * The with* methods return ClientBuilder rather than Builder, so SDK-specific calls can
         * keep chaining after them.
         */
        public ClientBuilder withCallDispatcher(BaseCoreCallDispatcher dispatchers) {
            super.setCallDispatcher(dispatchers);
            return this;
        }

        public ClientBuilder withEventListenerFactories(List<LinkEventListener.Factory> eventListenerFactories) {
            super.addEventListenerFactories(eventListenerFactories);
            return this;
        }

        public ClientBuilder withNetState(NetState netState) {
            super.setNetState(netState);
            return this;
        }

        public ClientBuilder withCoreConnectionInfo(CoreConnectionInfo connectionInfo) {
            super.setCoreConnectionInfo(connectionInfo);
            return this;
        }

        public ClientBuilder withThreadCounter(AtomicInteger threadCounter) {
            super.setThreadCounter(threadCounter);
            return this;
        }

        public ClientBuilder addInterceptorList(List<Interceptor> retries) {
            super.addInterceptors(retries);
            return this;
        }

        /**
         * Always returns a RealLinkClient, typed as its core parent.
         */
        @Override
        public CoreLinkClient build() {
            return new RealLinkClient(this);
        }

        @Override
        public Builder addInterceptor(Interceptor retry) {
            super.addInterceptor(retry);
            return this;
        }

        @Override
        public Builder addInterceptors(List<Interceptor> retries) {
            super.addInterceptors(retries);
            return this;
        }

        @Override
        public Builder addEventListenerFactories(List<LinkEventListener.Factory> eventListeners) {
            super.addEventListenerFactories(eventListeners);
            return this;
        }

        @Override
        public Builder setCallDispatcher(BaseCoreCallDispatcher dispatcher) {
            super.setCallDispatcher(dispatcher);
            return this;
        }

        @Override
        public Builder setNetState(NetState netState) {
            super.setNetState(netState);
            return this;
        }

        @Override
        public Builder setCoreConnectionInfo(CoreConnectionInfo connectionInfo) {
            super.setCoreConnectionInfo(connectionInfo);
            return this;
        }

        @Override
        public Builder setThreadCounter(AtomicInteger threadCounter) {
            super.setThreadCounter(threadCounter);
            return this;
        }

        /**
         * Called by the core with the client being built. The background flag comes straight from
         * the options, and each of the four intervals takes the positive builder field or else the
         * option value. getCustomHeartbeatStrategy later casts the result back to
         * AdaptiveHeartbeatStrategy.
         */
        @Override
        public BaseHeartbeatStrategy create(CoreLinkClient client, IHeartbeatProtocol protocol,
                                            OnHeartbeatDeadListener deadListener) {
            AdaptiveHeartbeatStrategy strategy =
                    new AdaptiveHeartbeatStrategy(client, protocol, deadListener, options.isBackgroundActivityEnable());
            int tmpINIT_INTERVAL = heartInitInterval <= 0 ? options.getHeartInitInterval()
                    : heartInitInterval;
            int tmpMAX_INTERVAL = heartMaxInterval <= 0 ? options.getHeartMaxInterval()
                    : heartMaxInterval;
            int tmpIncreaseInterval = heartIncreaseInterval <= 0 ? options.getHeartIncreaseInterval()
                    : heartIncreaseInterval;
            int tmpDecreaseInterval = heartDecreaseInterval <= 0 ? options.getHeartDecreaseInterval()
                    : heartDecreaseInterval;

            strategy.setInitInterval(tmpINIT_INTERVAL);
            strategy.setMaxInterval(tmpMAX_INTERVAL);
            strategy.setIncreaseInterval(tmpIncreaseInterval);
            strategy.setDecreaseInterval(tmpDecreaseInterval);

            return strategy;
        }
    }

    /**
     * A single mutable listener read without locking; every callback checks it for null, and while
     * it is null the events are dropped.
     */
    public PacketListener packetListener;

    /**
     * onCallReceive is stubbed out because raw frames are never forwarded to this listener; the
     * client parses them and calls onPushArrived instead. Connection events are forwarded
     * unchanged, and the handshake adds onPacketReceived and onHandshakeFailed.
     */
    public static abstract class PacketListener implements CoreLinkListener {
        @Override
        public void onCallReceive(String seqId, byte[] messageBody, byte[] other) {
        }

        public abstract void onPushArrived(PacketData data);

        public abstract void onHandshakeFailed(String reason);

        public abstract void onPacketReceived(String seqId, PacketData data);
    }

}
