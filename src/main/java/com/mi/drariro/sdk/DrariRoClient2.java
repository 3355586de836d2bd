package com.mi.drariro.sdk;

import com.mi.drariro.core.ICoreLinkClient;
import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.core.Request;
import com.mi.drariro.core.bean.NetState;
import com.mi.drariro.core.connection.Dispatcher;
import com.mi.drariro.core.connection.ICallEventListener;
import com.mi.drariro.core.connection.IRequestDataConverter;
import com.mi.drariro.core.net.OnNetStateOrIpChangedListener;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.callback.OnConnectStateListener;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.callback.OnLoginStateChangedListener;
import com.mi.drariro.sdk.callback.OnLoginStatusChangedListener;
import com.mi.drariro.sdk.callback.OnPacketReceivedListener;
import com.mi.drariro.sdk.callback.OnPushReceivedListener;
import com.mi.drariro.sdk.channel.ChannelLinkClient;
import com.mi.drariro.sdk.channel.ClientDataHelper;
import com.mi.drariro.sdk.channel.ConnectInterceptor;
import com.mi.drariro.sdk.channel.PacketDecodeInterceptor;
import com.mi.drariro.sdk.channel.PacketLinkCall;
import com.mi.drariro.sdk.channel.RealLinkClient;
import com.mi.drariro.sdk.consts.DrariRoConsts;
import com.mi.drariro.sdk.data.ConnectStatus;
import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.netmonitor.NetMonitorFactory;
import com.mi.drariro.sdk.session.BaseLink;
import com.mi.drariro.sdk.session.LinkOwner;
import com.mi.drariro.sdk.session.RealDrariRoClient;
import com.mi.drariro.sdk.session2.RequestConfig;
import com.mi.drariro.sdk.utils.DrariRoUtils;
import com.mi.drariro.sdk.utils.OnAppStatusChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The client behind DrariRoClient: it owns the user's calls and listeners, and the session that
 * holds the link. A user call runs its interceptors, then PacketDecodeInterceptor, then
 * ConnectInterceptor, which waits for the link and hands the call to it.
 */
public class DrariRoClient2 implements ICoreLinkClient, ChannelLinkClient {
    public final DrariRoOptions mOptions;
    public final ClientDataHelper accountManager;
    public final BaseLink mRealClient;
    public final AtomicBoolean mConnectCalled = new AtomicBoolean(false);
    public volatile ConnectStatus mConnectStatus = ConnectStatus.NONE;
    public volatile ConnectedListener connectedListener;

    public final Set<OnLoginStateChangedListener> mLoginStateChangedListeners = new CopyOnWriteArraySet<>();
    public final Set<OnLoginStatusChangedListener> mLoginStatusChangedListeners = new CopyOnWriteArraySet<>();
    public final Set<OnConnectStateListener> connectStateListeners = new CopyOnWriteArraySet<>();
    public final Set<OnConnectStatusListener> connectStatusListeners = new CopyOnWriteArraySet<>();
    public final Set<OnPacketReceivedListener> mPacketReceivedListeners = new CopyOnWriteArraySet<>();
    public final Set<OnPushReceivedListener> mPushReceivedListeners = new CopyOnWriteArraySet<>();

    private final List<Interceptor> interceptors;
    private final List<LinkEventListener.Factory> factories;

    /** A network that comes back, or a move to the foreground, reconnects a link that is down. */
    public final OnNetStateOrIpChangedListener mNetStateListener = new OnNetStateOrIpChangedListener() {
        @Override
        public void onNetStateOrIpChanged(NetState state, String localIpAddress, boolean localIpAddressChanged) {
            if (state != NetState.NONE) {
                reconnectIfDown();
            }
        }
    };

    public final OnAppStatusChangedListener mAppStatusListener = new OnAppStatusChangedListener() {
        @Override
        public void onAppStatusChanged(boolean isForeground) {
            if (isForeground) {
                reconnectIfDown();
            }
        }
    };

    DrariRoClient2(ProxyClientBuilder builder) {
        mOptions = builder.options;
        accountManager = mOptions.getDrariRoDataHelper();
        interceptors = new ArrayList<>(builder.interceptors);
        interceptors.add(new PacketDecodeInterceptor());
        interceptors.add(new ConnectInterceptor(this));
        factories = builder.factories;
        mRealClient = new RealDrariRoClient(this, interceptors, factories, new ProxyClient() {
            @Override
            public void onRealLinkStatusChanged(RealLinkClient link, LoginStatus status) {
                onLoginStatusChanged(status);
            }
        });
    }

    private RealDrariRoClient session() {
        return (RealDrariRoClient) mRealClient;
    }

    private void reconnectIfDown() {
        RealDrariRoClient session = session();
        int state = session.currentState;
        if (mConnectCalled.get() && (state == 4 || state == 5)) {
            session.mHandler.sendEmptyMessage(0);
        }
    }

    public boolean hasLoginAction() {
        return session().hasLoginAction();
    }

    public boolean isLoggedIn() {
        return session().isLoggedIn();
    }

    /** Online: the user is logged in, so the link is the real-name one. */
    public boolean isOnline() {
        return isLoggedIn();
    }

    public void reconnect() {
        if (mConnectCalled.get()) {
            session().reconnect();
        }
    }

    @Override
    public DrariRoOptions getOptions() {
        return mOptions;
    }

    @Override
    public RequestConfig getRequestConfig() {
        return accountManager.sendConfig();
    }

    /** The link is ready after its handshake. */
    public void onReady(boolean loggedIn) {
        mConnectStatus = loggedIn ? ConnectStatus.CONNECTED_REAL_NAME : ConnectStatus.CONNECTED_CHANNEL;
        DrariRoUtils.runOnUI(new ConnectedNotifier(this,
                loggedIn ? DrariRoConsts.CONNECTED_REAL_NAME : DrariRoConsts.CONNECTED_CHANNEL));
    }

    public void onDown() {
        mConnectStatus = ConnectStatus.DISCONNECTED;
    }

    /** A packet nobody asked for: pushes to the push listeners, the rest to the packet listeners. */
    public void onPacket(final PacketData data) {
        DrariRoUtils.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (data.isPushPacket()) {
                    for (OnPushReceivedListener listener : mPushReceivedListeners) {
                        listener.onPushReceived(data);
                    }
                } else {
                    for (OnPacketReceivedListener listener : mPacketReceivedListeners) {
                        listener.onPacketReceived(data);
                    }
                }
            }
        });
    }

    private void onLoginStatusChanged(final LoginStatus status) {
        if (status == LoginStatus.LOGINED) {
            mConnectStatus = ConnectStatus.CONNECTED_REAL_NAME;
        } else if (mConnectStatus == ConnectStatus.CONNECTED_REAL_NAME) {
            mConnectStatus = ConnectStatus.CONNECTED_CHANNEL;
        }
        DrariRoUtils.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (OnLoginStatusChangedListener listener : mLoginStatusChangedListeners) {
                    listener.onLoginStatusChanged(status);
                }
                for (OnLoginStateChangedListener listener : mLoginStateChangedListeners) {
                    listener.onLoginStateChanged(status);
                }
            }
        });
    }

    private RealLinkClient link() {
        return session().mLinkClient;
    }

    @Override
    public Dispatcher dispatcher() {
        return mOptions.getDispatcher();
    }

    @Override
    public LinkCall newCall(Request request) {
        return newCall(request, false);
    }

    @Override
    public LinkCall newCall(Request request, boolean isInternal) {
        return new PacketLinkCall(this, request, isInternal, null);
    }

    @Override
    public LinkCall newCall(Request request, boolean isInternal, boolean asynchronous) {
        return newCall(request, isInternal);
    }

    @Override
    public int getId() {
        return mOptions.getId();
    }

    @Override
    public String getHost() {
        RealLinkClient link = link();
        return link == null ? null : link.getHost();
    }

    @Override
    public int getPort() {
        RealLinkClient link = link();
        return link == null ? -1 : link.getPort();
    }

    @Override
    public int getRequestTimeout() {
        return mOptions.getRequestTimeout();
    }

    @Override
    public String getConnectedIp() {
        RealLinkClient link = link();
        return link == null ? null : link.getConnectedIp();
    }

    @Override
    public int getConnectedPort() {
        RealLinkClient link = link();
        return link == null ? -1 : link.getConnectedPort();
    }

    /** Failed user calls count towards the link's low availability. */
    @Override
    public ICallEventListener getCallEventListener() {
        return link();
    }

    @Override
    public IRequestDataConverter getRequestDataConverter() {
        return mOptions.getRequestDataConverter();
    }

    @Override
    public List<Interceptor> getInterceptors() {
        return interceptors;
    }

    @Override
    public List<LinkEventListener.Factory> eventListenerFactories() {
        return factories;
    }

    /** What the session tells its owner. */
    public interface ProxyClient extends LinkOwner {
        void onRealLinkStatusChanged(RealLinkClient link, LoginStatus status);
    }

    /** Told about the link's connections; by default it does nothing. */
    public interface ConnectedListener {
    }

    public static class ProxyClientBuilder {
        private final DrariRoOptions options;
        private final List<Interceptor> interceptors = new ArrayList<>();
        private final List<LinkEventListener.Factory> factories = new ArrayList<>();

        public ProxyClientBuilder(DrariRoOptions options) {
            this.options = options;
        }

        public ProxyClientBuilder addInterceptors(List<Interceptor> list) {
            interceptors.addAll(list);
            return this;
        }

        public ProxyClientBuilder addReportListenerFactory(LinkEventListener.Factory factory) {
            factories.add(factory);
            return this;
        }

        public ProxyClientBuilder addEventListenerFactory(LinkEventListener.Factory factory) {
            factories.add(factory);
            return this;
        }

        public ProxyClientBuilder addNetMonitorFactory(NetMonitorFactory factory) {
            factories.add(factory);
            return this;
        }

        public DrariRoClient2 build() {
            return new DrariRoClient2(this);
        }
    }
}
