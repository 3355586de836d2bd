/*
 * Wraps one TCP connection with heartbeat, reconnect and network-change handling, and creates the
 * calls that run on it. The Builder collects options, and the constructor wires the listeners
 * together. Connection state callbacks switch between the long and the short heartbeat engine and
 * drive CoreRetryConnectManager. Read and write events reset the short heartbeat's dead timer. A
 * dead heartbeat, a dead channel, a network loss or change, or too many call timeouts all end in
 * disconnect(false, ...), which onDisconnected may turn into a retry. Fields such as mRealIp,
 * mNetState and the mode flags are read from callback threads, hence volatile.
 */
package com.mi.drariro.core;

import app.drariro.net.ChannelDeadListener;
import app.drariro.net.CoreTcpConnection;
import app.drariro.channel.ChannelInspector;
import app.drariro.channel.LowAvailabilityListener;

import com.mi.drariro.core.bean.CoreConnectionInfo;
import com.mi.drariro.core.bean.NetState;
import com.mi.drariro.core.connection.BaseCoreCallDispatcher;
import com.mi.drariro.core.connection.CoreConnectionOptions;
import com.mi.drariro.core.connection.Dispatcher;
import com.mi.drariro.core.connection.ICallEventListener;
import com.mi.drariro.core.connection.ICoreCallDispatcher;
import com.mi.drariro.core.connection.ICoreConnection;
import com.mi.drariro.core.connection.IReaderProtocol;
import com.mi.drariro.core.connection.IRequestDataConverter;
import com.mi.drariro.core.connection.OnCallEventListener;
import com.mi.drariro.core.connection.OnConnectionChangedListener;
import com.mi.drariro.core.connection.OnConnectionStateListener;
import com.mi.drariro.core.connection.RealLinkCall;
import com.mi.drariro.core.exception.CallTimeoutException;
import com.mi.drariro.core.exception.ConnectionClosedByNetChangedException;
import com.mi.drariro.core.exception.ConnectionClosedByNetException;
import com.mi.drariro.core.exception.ConnectionClosedByShortException;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.core.exception.ErrorCode;
import com.mi.drariro.core.heartbeat.BaseHeartbeatStrategy;
import com.mi.drariro.core.heartbeat.BaseShortHeartbeatStrategy;
import com.mi.drariro.core.heartbeat.DefaultHeartbeatStrategy;
import com.mi.drariro.core.heartbeat.DefaultShortHeartbeatStrategy;
import com.mi.drariro.core.heartbeat.HeartbeatFactory;
import com.mi.drariro.core.heartbeat.OnHeartbeatDeadListener;
import com.mi.drariro.core.net.CoreNetStateManager;
import com.mi.drariro.core.net.OnNetStateOrIpChangedListener;
import com.mi.drariro.log.DrariRoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the connection's ChannelDeadListener and as the ICallEventListener handed to calls, so
 * channel death and call failures both come back here.
 */
public class CoreLinkClient implements ICoreLinkClient, ChannelDeadListener, ICallEventListener {

	//默认超时时间
	private static final int DEFAULT_TIMEOUT = 5000;

	//短连接默认超时时间
	private static final int DEFAULT_SHORT_KEEP_ALIVE = 60000;

	//默认长连接出错容忍度
	private static final int DEFAULT_MAX_FAIL_COUNT = 10;

	private static final String TAG = "CoreLinkClient";

	/**
	 * Keys the per-client log instance and the connection options; it is assigned before
	 * initFields because the default short heartbeat strategy reads it through getId().
	 */
	public final int mId;
	private final ICoreConnection mCoreConnection;
	private final BaseHeartbeatStrategy mHeartbeatStrategy;
	/**
	 * Holds the builder's list object itself, so the builder and the client share one list.
	 */
	private final List<LinkEventListener.Factory> mEventListenerFactories;
	/**
	 * Counts consecutive call timeouts against a limit; onConnected and onDisconnected set the
	 * count back to 0, so timeouts from different connections don't add up.
	 */
	private final ChannelInspector mChannelInspector;


	/**
	 * Receives every forwarded state and read event; while null, those events are only logged.
	 */
	private CoreLinkListener mCoreLinkListener;

	/**
	 * Replaced by updateCoreConnectionInfo; getHost, getPort and getConnectedPort read whichever
	 * value is current.
	 */
	private volatile CoreConnectionInfo mCoreConnectionInfo;

	//连接成功后，返回的IP
	private volatile String mRealIp;

	//网络状态
	private volatile NetState mNetState;

	//默认超时时间
	public int mTimeout = DEFAULT_TIMEOUT;

	//2G网络超时
	public int m2GTimeout = DEFAULT_TIMEOUT;

	//3G网络超时
	public int m3GTimeout = DEFAULT_TIMEOUT;

	//4G网络超时
	public int m4GTimeout = DEFAULT_TIMEOUT;

	//5G网络超时
	public int m5GTimeout = DEFAULT_TIMEOUT;

	//Wifi网络超时
	public int mWifiTimeOut = DEFAULT_TIMEOUT;

	//是否自动开启心跳机制
	private volatile boolean mIsAutoHeart = true;

	//是否使用长连接
	public volatile boolean mIsLongConnection = true;

	//是否能够重连
	public volatile boolean mCanRetryConnect = true;

	//重连管理器
	public volatile CoreRetryConnectManager mCoreRetryConnectManager;

	//网络重连最大次数
	private int mMaxRetryTimes = -1;

	/**
	 * Stays null until dispatcher() creates one, unless the builder supplied it.
	 */
	private Dispatcher mDispatcher;

	/**
	 * Filled by copying the builder's interceptors; callers reach the live list through
	 * getInterceptors().
	 */
	public final List<Interceptor> mInterceptors = new ArrayList<>();

	/**
	 * Runs only while connected in short mode; successful reads, responses and writes reset its
	 * dead timer, so it fires only after a stretch with no traffic.
	 */
	private BaseShortHeartbeatStrategy mShortHeartbeatStrategy;
	private HeartbeatFactory mHeartbeatFactory;

	private IHeartbeatProtocol mHeartBeatProtocol;
	private IRequestDataConverter mRequestDataConverter;

    /**
     * Registered only by connect(true) or connect(true, id). Losing the network and switching
     * networks are both reported as non-active disconnects, so onDisconnected can still retry;
     * only a switch marks the retry as network-changed.
     */
    private final OnNetStateOrIpChangedListener mNetChangeListener = new OnNetStateOrIpChangedListener() {
        @Override
        public void onNetStateOrIpChanged(NetState netState, String curIP, boolean netChanged) {

            // Written under the client lock; onChannelDead compares this recorded state with the
            // manager's latest one.
            synchronized (CoreLinkClient.this) {
                mNetState = netState;
            }

            int connectState = getCurrentState();
			DrariRoLog.get(mId).i(TAG, "onNetStateChanged..." + "netState:" + netState + ",connectState:" + connectState + ",changed:" + netChanged);

            if (netState == NetState.NONE) {
                // 本地网络关闭
                disconnect(false, new ConnectionClosedByNetException(ErrorCode.CONNECTION_CLOSED_BY_NET, "本地网络关闭"));

            } else if (netChanged) {
                // 本地网络切换
                disconnect(false, new ConnectionClosedByNetChangedException(ErrorCode.CONNECTION_CLOSED_BY_NET_CHANGED, "本地网络切换"));
            }


        }
    };

	public CoreLinkClient(CoreLinkClient.Builder builder) {

		this.mId = builder.mId;

		mCoreConnectionInfo = builder.mCoreConnectionInfo;

		mEventListenerFactories = builder.eventListenerFactories;

		mInterceptors.addAll(builder.interceptors);

		// A count of zero or below falls back to the default, so setMaxFailCount(0) gives a limit
		// of 10, while setMaxFailCount(3) gives 3.
		int maxFailCount = builder.mMaxFailCount <= 0 ? DEFAULT_MAX_FAIL_COUNT : builder.mMaxFailCount;

		mChannelInspector = new ChannelInspector(maxFailCount);

		// Must run before the heartbeat strategies are used below, because it picks the heartbeat
		// factory and the short strategy.
		initFields(builder);

		// A counter supplied by the builder can be shared by several clients; without one, each
		// client starts its own at 0.
		AtomicInteger threadCounter = builder.mThreadCounter != null ? builder.mThreadCounter : new AtomicInteger(0);

		mCoreConnection = new CoreTcpConnection(
				threadCounter,
				mCoreConnectionInfo,
				builder.getCoreConnectionOptions(),
				builder.mCallDispatcher,
				this);

		mCoreConnection.setOnConnectionStateListener(new OnConnectionStateListener() {


			@Override
			public void onConnected(boolean disconnected,
											  String ip) {
				// Keeps only the engine that fits the current mode running. In long mode the
				// periodic heartbeat starts only when auto-heart is on; in short mode the idle
				// timer always starts.
				mRealIp = ip;
				if (mIsLongConnection) {
					mShortHeartbeatStrategy.stopHeartbeatEngine();
					if (mIsAutoHeart) {
						mHeartbeatStrategy.startHeartbeatEngine();
					}
				} else {
					mHeartbeatStrategy.stopHeartbeatEngine();
					mShortHeartbeatStrategy.startHeartbeatEngine();
				}

				// A new connection starts with a clean timeout count.
				mChannelInspector.failCount.getAndSet(0);

				DrariRoLog.get(mId).d(TAG, "onConnected...connected ip:%s,port:%d,isLongConnection:%b", ip, getConnectedPort(), mIsLongConnection);

				if (mCoreLinkListener != null) {
					mCoreLinkListener.onConnected(ip);
				}


				// After a successful connect, the retry manager is released with true, the same
				// value that an active disconnect uses.
				getCoreRetryConnectManager().releaseRetry(true);
			}

			@Override
			public void onConnecting(boolean disconnected) {
				mRealIp = null;
				// A connect of the retry manager's own keeps its count, so the retry limit can be
				// reached.
				if (disconnected) {
					// Releases with false only when the connecting step follows a disconnect.
					getCoreRetryConnectManager().releaseRetry(false);
				}

				if (mCoreLinkListener != null) {
					mCoreLinkListener.onConnecting();
				}
			}

			@Override
			public void onDisconnected(boolean active,
			                           CoreException exception) {

				mRealIp = null;
				mHeartbeatStrategy.stopHeartbeatEngine();
				mShortHeartbeatStrategy.stopHeartbeatEngine();

				mChannelInspector.failCount.getAndSet(0);

				//是否需要直接重连
				boolean willRetry = !active && willRetryConnect() && !(exception instanceof ConnectionClosedByShortException);

				DrariRoLog.get(mId).i(TAG, "onDisconnected..." + "active:" + active + ",willRetry:" + willRetry + ",e:" + exception);

				if (mCoreLinkListener != null) {
					mCoreLinkListener.onDisconnected(active, willRetry, exception);
				}

				if (willRetry) {
					// A ConnectionClosedByNetChangedException from the network listener becomes
					// the first argument of retryConnect.
					boolean isNetWorkChanged = exception instanceof ConnectionClosedByNetChangedException;


					boolean isStartRetry = getCoreRetryConnectManager().retryConnect(isNetWorkChanged, false);

					DrariRoLog.get(mId).i(TAG, "onDisconnected...need retry,isStartRetry:%b", isStartRetry);

				} else {
					// Without a retry, the manager is released with false.
					getCoreRetryConnectManager().releaseRetry(false);
				}
			}

			@Override
			public void onDisconnecting(boolean disconnected,
			                            CoreException exception) {
				mRealIp = null;
				mHeartbeatStrategy.stopHeartbeatEngine();
				mShortHeartbeatStrategy.stopHeartbeatEngine();

				//是否需要直接重连
				boolean willRetry = !disconnected && willRetryConnect() && !(exception instanceof ConnectionClosedByShortException);

				if (mCoreLinkListener != null) {
					mCoreLinkListener.onDisconnecting(disconnected, willRetry, exception);
				}

				getCoreRetryConnectManager().releaseRetry(false);
			}

			@Override
			public void onConnectFailed(boolean disconnected, CoreException exception) {

				mRealIp = null;
				mHeartbeatStrategy.stopHeartbeatEngine();
				mShortHeartbeatStrategy.stopHeartbeatEngine();

				//是否需要直接重连
				boolean willRetry = willRetryConnect();

				DrariRoLog.get(mId).i(TAG, "onConnectFailed..." + "active:" + disconnected + ",willRetry:" + willRetry + ",e:" + exception);

				if (mCoreLinkListener != null) {
					mCoreLinkListener.onConnectFailed(disconnected, willRetry, exception);
				}

				if (willRetry) {

					boolean isStartRetry = getCoreRetryConnectManager().retryConnect(false, false);

					DrariRoLog.get(mId).i(TAG, "onConnectFailed...need retry,isStartRetry:%b", isStartRetry);
				}

			}
		});


		// When the connection has no call dispatcher, read and write events neither reset the
		// short timer nor reach the link listener.
		ICoreCallDispatcher dispatcher = mCoreConnection.getCallDispatcher();
		if (dispatcher != null) {
			dispatcher.setOnCallEventListener(
					mCoreConnection, new CallEventAdapter() {
						@Override
						public void onReadCallSuccess(String callId, byte[] used, byte[] rawResponseData) {
							// Any successful read counts as traffic for the short connection's
							// idle timer.
							mShortHeartbeatStrategy.resetDeadTimer();

							if (mCoreLinkListener != null) {
								mCoreLinkListener.onCallReceive(callId, used, rawResponseData);
							}
						}

						@Override
						public void onReadCallFail(String callId, CoreException e) {
							if (mCoreLinkListener != null) {
								mCoreLinkListener.onCallReceiveFail(callId, e);
							}
						}

						@Override
						public void onResponseSuccess(String callId, byte[] content, byte[] rawResponseData) {
							mShortHeartbeatStrategy.resetDeadTimer();
						}

						@Override
						public void onWriteCallSuccess(RealLinkCall linkCall) {
							mShortHeartbeatStrategy.resetDeadTimer();
						}
					}
			);
		}

		// Created through the factory that initFields chose. A long heartbeat death is rewrapped
		// as a network close that keeps the original message, so onDisconnected treats it as a
		// non-active disconnect that may retry.
		mHeartbeatStrategy = mHeartbeatFactory.create(this, mHeartBeatProtocol, new OnHeartbeatDeadListener() {
			@Override
			public void onHeartbeatDead(CoreException he) {
				DrariRoLog.get(mId).w(TAG, "long connection heartbeat dead,will reconnect.");
				//长连接断开重连
				disconnect(false, new ConnectionClosedByNetException(ErrorCode.CONNECTION_CLOSED_BY_NET, he.getMessage()));
			}
		});

		mShortHeartbeatStrategy.setHeartbeatDeadListener(new OnHeartbeatDeadListener() {
			@Override
			public void onHeartbeatDead(CoreException he) {
				DrariRoLog.get(mId).w(TAG, "short connection heartbeat timeout,will disconnect.");
				// Passes the strategy's own exception on unchanged, so its type decides whether
				// onDisconnected retries.
				disconnect(false, he);
			}
		});

		// callFailed casts this listener back to LowAvailabilityHandler, so any replacement must
		// keep that type.
		mChannelInspector.setListener(new LowAvailabilityHandler(this));

	}


	/**
	 * A null builder leaves every field at its declared default, and the net state and heartbeat
	 * parts stay null. For each boxed option, null means "not set" and keeps the default of 5000
	 * ms or true.
	 */
	private void initFields(CoreLinkClient.Builder builder) {
		if (builder == null) {
			return;
		}

		if (builder.mNetState != null) {
			mNetState = builder.mNetState;
		} else {
			// Without an explicit state, the manager's latest state seeds the value that
			// getRequestTimeout and onChannelDead use.
			mNetState = CoreNetStateManager.getInstance().getLatestNetState();
		}

		if (builder.mTimeout != null) {
			mTimeout = builder.mTimeout;
		}

		if (builder.m2GTimeout != null) {
			m2GTimeout = builder.m2GTimeout;
		}

		if (builder.m3GTimeout != null) {
			m3GTimeout = builder.m3GTimeout;
		}

		if (builder.m4GTimeout != null) {
			m4GTimeout = builder.m4GTimeout;
		}

		if (builder.m5GTimeout != null) {
			m5GTimeout = builder.m5GTimeout;
		}

		if (builder.mWifiTimeout != null) {
			mWifiTimeOut = builder.mWifiTimeout;
		}


		if (builder.mHeartbeatFactory != null) {
			mHeartbeatFactory = builder.mHeartbeatFactory;
		} else {
			mHeartbeatFactory = new HeartbeatFactory() {
				@Override
				public BaseHeartbeatStrategy create(CoreLinkClient client, IHeartbeatProtocol heartbeatProtocol, OnHeartbeatDeadListener listener) {
					return new DefaultHeartbeatStrategy(client, heartbeatProtocol, listener);
				}
			};
		}

		if (builder.mShortHeartbeatStrategy != null) {
			mShortHeartbeatStrategy = builder.mShortHeartbeatStrategy;
		} else {
			// The default short strategy keeps an idle connection for 60000 ms.
			mShortHeartbeatStrategy = new DefaultShortHeartbeatStrategy(getId(), DEFAULT_SHORT_KEEP_ALIVE);
		}

		if (builder.mIsAutoHeart != null) {
			mIsAutoHeart = builder.mIsAutoHeart;
		}

		if (builder.mIsLongConnection != null) {
			mIsLongConnection = builder.mIsLongConnection;
		}

		if (builder.mCanRetryConnect != null) {
			mCanRetryConnect = builder.mCanRetryConnect;
		}
		if (builder.mMaxRetryConnectTimes != null) {
			mMaxRetryTimes = builder.mMaxRetryConnectTimes;
		}

		if (builder.mDispatcher != null) {
			mDispatcher = builder.mDispatcher;
		}

		// Both may stay null, since build() checks neither.
		mHeartBeatProtocol = builder.mHeartBeatProtocol;
		mRequestDataConverter = builder.mRequestDataConverter;
	}

	private void registerNetChangeListener() {
		CoreNetStateManager.getInstance().registerNetStateOrIpChangedListener(mNetChangeListener);
	}

	private void unregisterNetChangeListener() {
		CoreNetStateManager.getInstance().unregisterNetSTateOrIpChangedListener(mNetChangeListener);
	}


	/**
	 * Successful calls leave the timeout count alone; only a new connection, a disconnect or
	 * reaching the limit resets it.
	 */
	@Override
	public void callEnd(LinkCall call, Response response) {
	}

	@Override
	public void callFailed(LinkCall call, IOException ioe) {

		ChannelInspector channelInspector = mChannelInspector;

		// Only CallTimeoutException counts. With a limit of 3, the third timeout since the last
		// reset reaches 3, which triggers a reconnect and sets the count back to 0; other
		// IOExceptions change nothing.
		if (ioe instanceof CallTimeoutException
				&& channelInspector.failCount.incrementAndGet() >= channelInspector.maxFailCount) {

			if (channelInspector.listener != null) {

				((LowAvailabilityHandler) channelInspector.listener).onDestroyed();
			}

			channelInspector.failCount.getAndSet(0);
		}

	}

    /**
     * With true, the network listener is registered before connecting, so a change during the
     * connect is already seen.
     */
    public void connect(boolean isNet) {
		if (isNet) {
			registerNetChangeListener();
		}
		mCoreConnection.connect(isNet);
    }

    public void connect(boolean isFromNetStateChanged, int businessConnectChangedId){
		if (isFromNetStateChanged) {
			registerNetChangeListener();
		}
		mCoreConnection.connect(isFromNetStateChanged,businessConnectChangedId);
	}

    public void disconnect(boolean active) {
        disconnect(active,null);
    }

    /**
     * An active, caller-requested disconnect also drops the network listener and releases the
     * retry manager with true. Both heartbeat engines are stopped before the connection is closed,
     * so neither keeps running on a closing channel.
     */
    public void disconnect(boolean active, CoreException exception) {
        if (active) {
            unregisterNetChangeListener();
            getCoreRetryConnectManager().releaseRetry(true);
        }

        mHeartbeatStrategy.stopHeartbeatEngine();
        mShortHeartbeatStrategy.stopHeartbeatEngine();

		mCoreConnection.disconnect(active, exception);
    }

	@Override
	public RealLinkCall newCall(Request request) {
		return newCall(request, false);
	}

	@Override
	public RealLinkCall newCall(Request request, boolean internal) {
		return new RealLinkCall(this, request, internal);
	}

	@Override
	public RealLinkCall newCall(Request request, boolean internal, boolean registerEvent) {
		return new RealLinkCall(this, request, internal, registerEvent);
	}


	/**
	 * Lazily created under the client lock, so concurrent first calls share one Dispatcher.
	 */
	@Override
	public synchronized Dispatcher dispatcher() {

		if (mDispatcher == null) {
			mDispatcher = new Dispatcher();
		}

		return mDispatcher;
	}

	@Override
	public List<LinkEventListener.Factory> eventListenerFactories() {
		return mEventListenerFactories;
	}

	/**
	 * Null except between onConnected and the next connecting, disconnecting, disconnect or
	 * failure callback.
	 */
	@Override
	public String getConnectedIp() {
		return mRealIp;
	}

	/**
	 * 获取连接的端口
	 */
	@Override
	public int getConnectedPort() {
		// Returns the configured port, not one learned from the socket, and -1 when no connection
		// info is set; it matches getPort.
		return mCoreConnectionInfo == null ? -1 : mCoreConnectionInfo.getPort();
	}

	public ICoreConnection getCoreConnection() {
		return mCoreConnection;
	}

	public CoreConnectionInfo getCoreConnectionInfo() {
		return mCoreConnectionInfo;
	}

	/**
	 * Double-checked creation; the field is volatile, so a thread that skips the lock still sees a
	 * fully built manager.
	 */
	public CoreRetryConnectManager getCoreRetryConnectManager() {
		if (mCoreRetryConnectManager == null) {
			synchronized (this) {
				if (mCoreRetryConnectManager == null) {
					mCoreRetryConnectManager = new CoreRetryConnectManager(this);
				}
			}
		}
		return mCoreRetryConnectManager;
	}

	public int getCurrentState() {
		return mCoreConnection.getCurrentState();
	}

	public BaseHeartbeatStrategy getHeartbeatStrategy() {
		return mHeartbeatStrategy;
	}

	@Override
	public ICallEventListener getCallEventListener() {
		return this;
	}

	@Override
	public String getHost() {
		return mCoreConnectionInfo == null ? null : mCoreConnectionInfo.getIp();
	}

	@Override
	public int getId() {
		return mId;
	}


	@Override
	public List<Interceptor> getInterceptors() {
		return mInterceptors;
	}

	@Override
	public int getPort() {
		return mCoreConnectionInfo == null ? -1 : mCoreConnectionInfo.getPort();
	}

	@Override
	public IRequestDataConverter getRequestDataConverter() {
		return mRequestDataConverter;
	}

	/**
	 * Any other ordinal falls through to mTimeout. For example, ordinal 6 returns mWifiTimeOut,
	 * while ordinal 0 returns mTimeout, 5000 by default.
	 */
	@Override
	public int getRequestTimeout() {
		// NetState ordinals 2 to 6: 2G, 3G, 4G, 5G, Wifi
		switch (mNetState.ordinal()) {
			case 2:
				return m2GTimeout;
			case 3:
				return m3GTimeout;

			case 4:
				return m4GTimeout;
			case 5:
				return m5GTimeout;
			case 6:
				return mWifiTimeOut;
			default:
				break;
		}
		return mTimeout;
	}

	/**
	 * A manual heartbeat is sent only while connected in long mode; in short mode it does nothing.
	 */
	public void heartbeat() {
		if (isConnected() && isLongConnection()) {
			mHeartbeatStrategy.heartbeat();
		}
	}

	public boolean isCanRetryConnect() {
		return mCanRetryConnect;
	}

	public boolean isConnected() {
		return mCoreConnection.isConnected();
	}


	public boolean isLongConnection() {
		return mIsLongConnection;
	}

	/**
	 * 当读写长连接已经死亡时
	 *
	 * @param exception 读写异常
	 */
	@Override
	public void onChannelDead(CoreException exception) {
		// When the latest net state differs from the recorded one, the dead channel is left to the
		// network-change path and nothing is done here.
		NetState netState = CoreNetStateManager.getInstance().getLatestNetState();

		if (mNetState != netState) {
			DrariRoLog.get(mId).w(TAG, "onChannelDead...but net state changed too." + "last:" + mNetState + ",current:" + netState);
			return;
		}

		int currentConnectState = getCurrentState();

		// states 1, 3 and 4: the connection is already being reset
		if (currentConnectState == 1
				|| currentConnectState == 3
				|| currentConnectState == 4) {
			DrariRoLog.get(mId).w(TAG, "onChannelDead...but current connect state is reset.");
			return;
		}

		// When a retry is allowed, the full disconnect reports a network close, which
		// onDisconnected retries. Otherwise, the connection is closed directly with the original
		// exception, without the heartbeat stop done in disconnect().
		boolean willRetry = willRetryConnect();

		DrariRoLog.get(mId).i(TAG, "onChannelDead..." + "willRetry:" + willRetry + ",exception:" + exception);

		if (willRetry) {
			disconnect(false, new ConnectionClosedByNetException(ErrorCode.CONNECTION_CLOSED_BY_NET, "connection closed,will retry,"));
		} else {
			mCoreConnection.disconnect(false, exception);
		}
	}

	/**
	 * After any change, the retry manager is released with true.
	 */
	public void setCanRetryConnect(boolean canRetryConnect) {
		synchronized (this) {
			mCanRetryConnect = canRetryConnect;
		}

		getCoreRetryConnectManager().releaseRetry(true);
	}

	public void setLinkListener(CoreLinkListener listener) {
		mCoreLinkListener = listener;
	}

	/**
	 * The flag is swapped under the lock, and the engines are switched only if the flag actually
	 * changed and the client is connected; otherwise onConnected picks the right engine later.
	 */
	public void setLongConnection(boolean isLongConnection) {

		boolean isChanged = false;

		synchronized (this) {
			if (isLongConnection != mIsLongConnection) {
				mIsLongConnection = isLongConnection;
				isChanged = true;
			}
		}

		if (!isChanged) {
			return;
		}

		boolean isConnected = mCoreConnection.isConnected();

		DrariRoLog.get(mId).i(TAG, "setLongConnection..." + "state changed isLongConnection:" + mIsLongConnection + ",isConnected:" + isConnected);

		if (isConnected) {
			if (mIsLongConnection) {
				mShortHeartbeatStrategy.stopHeartbeatEngine();
				if (mIsAutoHeart) {
					mHeartbeatStrategy.startHeartbeatEngine();
				}
			} else {
				mHeartbeatStrategy.stopHeartbeatEngine();
				mShortHeartbeatStrategy.startHeartbeatEngine();

			}
		}

		DrariRoLog.get(mId).i(TAG, "setLongConnection..." + "isLongConnection:" + mIsLongConnection + ",isConnected:" + isConnected);
	}

	public void setOnConnectionChangedListener(OnConnectionChangedListener listener) {
		mCoreConnection.setOnConnectionChangedListener(listener);
	}

	public void startHeartbeatEngine() {
		mHeartbeatStrategy.startHeartbeatEngine();
	}

	public void stopHeartbeatEngine() {
		mHeartbeatStrategy.stopHeartbeatEngine();
	}

	public void updateCoreConnectionInfo(CoreConnectionInfo info) {
		if (info == null) {
			return;
		}
		// getHost and getPort report the new endpoint right away, even while an existing
		// connection still goes to the old one.
		synchronized (this) {
			mCoreConnectionInfo = info;
		}
		// The next connect goes to the new endpoint.
		((CoreTcpConnection) mCoreConnection).connectionInfo = info;
	}

	/**
	 * 是否需要重连
	 * <p>A negative maximum, the default, sets no limit on the retries; 0 allows none.
	 */
	public boolean willRetryConnect() {
		// With a maximum of 3, counts 0 to 2 allow a retry and count 3 stops them; clearing
		// mCanRetryConnect stops them whatever the count.
		return mCanRetryConnect && (mMaxRetryTimes < 0 || getCoreRetryConnectManager().getRetryConnectCount() < mMaxRetryTimes);
	}

	/**
	 * 核心监听
	 */
	public interface CoreLinkListener {
		void onConnecting();

		void onConnected(String ip);

		/**
		 * willRetry is the same rule that onDisconnected uses, though onDisconnecting never starts
		 * a retry itself.
		 */
		void onDisconnecting(boolean active, boolean willRetry, CoreException exception);

		void onDisconnected(boolean disconnected, boolean willRetry, CoreException exception);

		void onConnectFailed(boolean disconnected, boolean willRetry, CoreException exception);

		void onCallReceive(String callId, byte[] content, byte[] rawResponseData);

		void onCallReceiveFail(String callId, CoreException e);
	}

	/**
	 * Collects options as boxed values, where null means "keep the client's default"; build()
	 * requires connection info and a reader protocol.
	 */
	public static class Builder {

		private final int mId;// 通过引入的Id，区分不同的连接对象

		private CoreConnectionInfo mCoreConnectionInfo;

		private NetState mNetState;

		private Dispatcher mDispatcher;

		//网络超时
		private Integer mTimeout;

		//2G超时时长
		private Integer m2GTimeout;

		//3G超时时长
		private Integer m3GTimeout;

		//4G超时时长
		private Integer m4GTimeout;

		//5G超时时长
		private Integer m5GTimeout;

		//Wifi超时时长
		private Integer mWifiTimeout;

		//心跳Engine
		private HeartbeatFactory mHeartbeatFactory;

		private Boolean mIsAutoHeart;

		private Boolean mIsLongConnection;

		private Boolean mCanRetryConnect;

		private Integer mMaxRetryConnectTimes;

		/**
		 * Handed to the client by reference, so factories added after build() also reach the
		 * client.
		 */
		private List<LinkEventListener.Factory> eventListenerFactories = new ArrayList<>();

		private final List<Interceptor> interceptors = new ArrayList<>();

		private BaseCoreCallDispatcher mCallDispatcher;

		private Integer mSocketConnectTimeout;

		//长连接最大容错
		private int mMaxFailCount;

		private Integer mWritePackageBytes;

		private Integer mReadPackageBytes;

		private IReaderProtocol mReaderProtocol;

		private Integer mMaxReadDataMB;

		private Integer mMaxWriteDataMB;

		private AtomicInteger mThreadCounter;


		private boolean mResendWhenNetChangedEnable;


		private BaseShortHeartbeatStrategy mShortHeartbeatStrategy;
		private IHeartbeatProtocol mHeartBeatProtocol;
		private IRequestDataConverter mRequestDataConverter;


		public Builder(int id) {
			mId = id;
		}

		/**
		 * Wraps a single listener in a factory; a null listener throws, while
		 * addEventListenerFactories simply ignores a null list.
		 */
		public Builder addEventListener(LinkEventListener eventListener) {
			if (eventListener == null) {
				throw new NullPointerException("eventListener == null");
			}
			eventListenerFactories.add(LinkEventListener.factory(eventListener));
			return this;
		}

		public Builder addEventListenerFactories(List<LinkEventListener.Factory> factoryies) {
			if (factoryies == null) {
				return this;
			}
			eventListenerFactories.addAll(factoryies);
			return this;
		}

		public Builder addEventListenerFactory(LinkEventListener.Factory factory) {
			if (factory == null) {
				throw new NullPointerException("eventListenerFactory == null");
			}
			eventListenerFactories.add(factory);
			return this;
		}

		/**
		 * Adds the interceptor as given, null included; the client copies the list at
		 * construction.
		 */
		public Builder addInterceptor(Interceptor interceptor) {
			interceptors.add(interceptor);
			return this;
		}

		public Builder addInterceptors(List<Interceptor> interceptors) {
			this.interceptors.addAll(interceptors);
			return this;
		}

		public CoreLinkClient build() {
			if (mCoreConnectionInfo == null) {
				throw new IllegalArgumentException("coreConnectionInfo must be not null.");
			}
			if (mReaderProtocol == null) {
				throw new IllegalArgumentException("readerProtocol must be not null.");
			}
			return new CoreLinkClient(this);
		}

		/**
		 * Called by the client constructor; unset Integer options are passed to the options
		 * builder as null.
		 */
		public CoreConnectionOptions getCoreConnectionOptions() {

			CoreConnectionOptions options = new CoreConnectionOptions.Builder(mId)
					.setReaderProtocol(mReaderProtocol)
					.setWritePackageBytes(mWritePackageBytes)
					.setReadPackageBytes(mReadPackageBytes)
					.setMaxReadDataMB(mMaxReadDataMB)
					.setMaxWriteDataMB(mMaxWriteDataMB)
					.setConnectTimeout(mSocketConnectTimeout)
					.setResendWhenNetChangedEnable(mResendWhenNetChangedEnable)
					.build();

			return options;
		}

		public Builder set2GTimeout(Integer m2GTimeout) {
			this.m2GTimeout = m2GTimeout;
			return this;
		}

		public Builder set3GTimeout(Integer m3GTimeout) {
			this.m3GTimeout = m3GTimeout;
			return this;
		}

		public Builder set4GTimeout(Integer m4GTimeout) {
			this.m4GTimeout = m4GTimeout;
			return this;
		}

		public Builder set5GTimeout(Integer m5GTimeout) {
			this.m5GTimeout = m5GTimeout;
			return this;
		}

		public Builder setAutoHeart(Boolean autoHeart) {
			mIsAutoHeart = autoHeart;
			return this;
		}

		public Builder setCallDispatcher(BaseCoreCallDispatcher callDispatcher) {
			mCallDispatcher = callDispatcher;
			return this;
		}

		public Builder setCanRetryConnect(Boolean canRetryConnect) {
			mCanRetryConnect = canRetryConnect;
			return this;
		}

		public Builder setCoreConnectionInfo(CoreConnectionInfo coreConnectionInfo) {
			mCoreConnectionInfo = coreConnectionInfo;
			return this;
		}

		public Builder setDispatcher(Dispatcher dispatcher) {
			mDispatcher = dispatcher;
			return this;
		}

		public Builder setHeartBeatProtocol(IHeartbeatProtocol heartBeatProtocol) {
			mHeartBeatProtocol = heartBeatProtocol;
			return this;
		}

		public Builder setHeartbeatFactory(HeartbeatFactory factory) {
			mHeartbeatFactory = factory;
			return this;
		}

		public Builder setLongConnection(Boolean longConnection) {
			mIsLongConnection = longConnection;
			return this;
		}

		public Builder setMaxFailCount(int count) {
			mMaxFailCount = count;
			return this;
		}

		public Builder setMaxReadDataMB(Integer maxReadDataMB) {
			mMaxReadDataMB = maxReadDataMB;
			return this;
		}

		public Builder setMaxRetryConnectTimes(Integer maxRetryConnectTimes) {
			mMaxRetryConnectTimes = maxRetryConnectTimes;
			return this;
		}

		public Builder setMaxWriteDataMB(Integer maxWriteDataMB) {
			mMaxWriteDataMB = maxWriteDataMB;
			return this;
		}

		public Builder setNetState(NetState netState) {
			mNetState = netState;
			return this;
		}

		public Builder setReadPackageBytes(Integer readPackageBytes) {
			mReadPackageBytes = readPackageBytes;
			return this;
		}

		public Builder setReaderProtocol(IReaderProtocol readerProtocol) {
			mReaderProtocol = readerProtocol;
			return this;
		}

		public Builder setRequestDataConverter(IRequestDataConverter requestDataConverter) {
			mRequestDataConverter = requestDataConverter;
			return this;
		}

		public Builder setResendWhenNetChangedEnable(boolean enable) {
			mResendWhenNetChangedEnable = enable;
			return this;
		}

		public Builder setShortHeartbeatStrategy(BaseShortHeartbeatStrategy shortHeartbeatStrategy) {
			mShortHeartbeatStrategy = shortHeartbeatStrategy;
			return this;
		}

		public Builder setSocketConnectTimeout(Integer connectTimeout) {
			mSocketConnectTimeout = connectTimeout;
			return this;
		}


		public Builder setThreadCounter(AtomicInteger threadCounter) {
			mThreadCounter = threadCounter;
			return this;
		}

		/**
		 * Overwrites every per-network timeout. setTimeout(3000) followed by setWifiTimeout(8000)
		 * gives 8000 on Wifi and 3000 elsewhere, while calling them in the reverse order gives
		 * 3000 everywhere.
		 */
		public Builder setTimeout(Integer timeout) {
			mTimeout = timeout;
			m2GTimeout = timeout;
			m3GTimeout = timeout;
			m4GTimeout = timeout;
			m5GTimeout = timeout;
			mWifiTimeout = timeout;
			return this;
		}

		public Builder setWifiTimeout(Integer wifiTimeout) {
			mWifiTimeout = wifiTimeout;
			return this;
		}

		public Builder setWritePackageBytes(Integer writePackageBytes) {
			mWritePackageBytes = writePackageBytes;
			return this;
		}
	}

	/**
	 * callFailed invokes onDestroyed directly after casting the inspector's listener; it forces a
	 * non-active disconnect, which onDisconnected may retry.
	 */
	private static class LowAvailabilityHandler implements LowAvailabilityListener {

		CoreLinkClient client;

		public LowAvailabilityHandler(CoreLinkClient client) {
			this.client = client;
		}

		void onDestroyed() {
			DrariRoLog.get(client.mId).w(TAG, "current link channel low availability,will reconnect.");
			client.disconnect(false, new ConnectionClosedByNetException(ErrorCode.CONNECTION_CLOSED_BY_NET, "channel low availability."));

		}
	}

	/**
	 * Supplies empty bodies for two callbacks, so the constructor's anonymous subclass only
	 * overrides the events it uses.
	 */
	public static abstract class CallEventAdapter implements OnCallEventListener {

		@Override
		public void onCallSend(RealLinkCall request) {

		}

		@Override
		public void onResponseFail(String callId, CoreException e) {

		}
	}
}
