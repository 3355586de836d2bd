/*
 * Wraps a long-connection client behind one facade: the nested Builder gathers settings into a
 * DrariRoOptions.Builder plus client-local logging and monitoring flags, and the constructor
 * validates them, registers an id-keyed logger and assembles a DrariRoClient2 proxy. Public
 * methods forward either to the proxy's listener lists and flags or to the RealDrariRoClient it
 * holds in mRealClient, which they cast on each use. connect() and disconnect() flip the
 * mConnectCalled flags on both the proxy and the real client, and register or unregister network
 * and app-lifecycle listeners as a pair. Calls are created as PacketCall objects that share one
 * worker Handler on the core looper.
 */
package com.mi.drariro.sdk;

import android.os.Handler;
import android.text.TextUtils;

import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.core.connection.Dispatcher;
import com.mi.drariro.core.net.CoreNetStateManager;
import com.mi.drariro.core.utils.CoreUtils;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.log.logger.DrariRoLogger;
import com.mi.drariro.log.printer.LogcatPrinter;
import com.mi.drariro.log.printer.StreamPrinter;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.support.CacheStore;
import com.mi.drariro.sdk.callback.DeviceInfoProvider;
import com.mi.drariro.sdk.callback.DrariRoPrinter;
import com.mi.drariro.sdk.callback.OnAutoLoginListener;
import com.mi.drariro.sdk.callback.OnConnectStateListener;
import com.mi.drariro.sdk.callback.OnConnectStatusListener;
import com.mi.drariro.sdk.callback.OnLoginStateChangedListener;
import com.mi.drariro.sdk.callback.OnLoginStatusChangedListener;
import com.mi.drariro.sdk.callback.OnPacketReceivedListener;
import com.mi.drariro.sdk.callback.OnPushReceivedListener;
import com.mi.drariro.sdk.channel.AdaptiveHeartbeatStrategy;
import com.mi.drariro.sdk.channel.CallbackLogPrinter;
import com.mi.drariro.sdk.channel.HeartBeatProtocol;
import com.mi.drariro.sdk.channel.LogEncoder;
import com.mi.drariro.sdk.channel.LogFileUtils;
import com.mi.drariro.sdk.channel.LogInterceptor;
import com.mi.drariro.sdk.channel.PacketEncoder;
import com.mi.drariro.sdk.channel.PacketReaderProtocol;
import com.mi.drariro.sdk.channel.RealLinkClient;
import com.mi.drariro.sdk.data.ConnectStatus;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.data.DrariRoIpConfig;
import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.netmonitor.NetMonitorFactory;
import com.mi.drariro.sdk.performance.NetPerformanceMonitor;
import com.mi.drariro.sdk.session.RealDrariRoClient;
import com.mi.drariro.sdk.utils.DrariRoApp;
import com.mi.drariro.sdk.utils.DrariRoAppLifecycle;
import com.mi.drariro.sdk.utils.DrariRoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通信客户端,对外暴露的接口均从此类进入；
 * MiLink框架使用的核心类；
 */
public class DrariRoClient
{
  /**
   * Cap on rotated log files handed to the stream printer; the Builder offers no setter for it.
   */
  private static final int DEFAULT_MAX_LOG_FILE_COUNT = 20;
  /**
   * Fallback used when setMaxLogKeepDays was never given a positive value.
   */
  private static final int DEFAULT_LOG_KEEP = 5;//天
  /**
   * Fallback used when setMaxLogSize was not given a positive value; 8388608 is 8 × 1024 × 1024.
   */
  private static final int DEFAULT_LOG_SIZE = 8388608;//单位是byte,8M
  /**
   * The same seed goes to both the file LogEncoder (non-debug only) and the LogInterceptor in
   * initLogger.
   */
  private static final byte ENCODE_SEED = 110;
  private static final String TAG = "DrariRoClient";
  /**
   * Proxy built in the constructor; every listener list, connect flag and option is reached
   * through it, and its mRealClient is cast to RealDrariRoClient by the login, connect and
   * heartbeat methods.
   */
  private final DrariRoClient2 mRealDrariRoClient;

  /**
   * Id from the Builder; it keys the logger in DrariRoLog, the CacheStore, LogFileUtils and the
   * log directory name.
   */
  private final int mId;
  /**
   * Shared by every PacketCall this client creates; disconnect() removes all of its pending
   * callbacks and messages.
   */
  private final Handler mWorkerHandler;
  /**
   * Suffixed log directory when file logging is on; otherwise the raw Builder path, which may be
   * null.
   */
  private final String mLogPath;

  /**
   * Stays null unless the options carry a NetPerformanceMonitor.
   */
  NetMonitorFactory mNetMonitorEventFactory = null;
  
  /**
   * Builds the client from a Builder. Order matters: options are validated before anything else,
   * and the logger is registered under mId before the proxy client is built. The later
   * DrariRoLog.get(mId) calls need that logger. Invalid options throw before any listener factory
   * or logger state changes.
   */
  private DrariRoClient(Builder builder)
  {
    // getDrariRoOptions() builds the options once and caches them, so building again from the same
    // Builder reuses the same DrariRoOptions instance.
    DrariRoOptions options = builder.getDrariRoOptions();
    mId = builder.mId;
    checkDrariRoOptions(options);
    // Must run after validation and before any DrariRoLog.get(mId) below.
    mLogPath = initLogger(builder);
    // 在这里,才组装client
    DrariRoClient2.ProxyClientBuilder clientBuilder = new DrariRoClient2.ProxyClientBuilder(options)
          .addInterceptors(builder.mInterceptors).addReportListenerFactory(DrariRo.callReportFactory);
    // Adds the shared report listener to the static DrariRo.callReportFactory. That factory is
    // shared by every client, so this add is not undone per client.
    if (builder.mCallReportEnable && null != DrariRo.sDrariRoCallReportListener) {
      DrariRo.callReportFactory.addListener(DrariRo.sDrariRoCallReportListener);
    }
    // Both conditions are needed: the flag defaults to true, but the static monitor factory may be
    // unset.
    if (builder.mCallMonitorEnable && null != DrariRo.sDrariRoMonitorFactory) {
      clientBuilder.addEventListenerFactory(DrariRo.sDrariRoMonitorFactory);
    }
    // The Builder fills this by reflection, so a null here just means the monitor class could not
    // be instantiated and no net monitor factory is added.
    if(options.getNetPerformanceMonitor()!= null){
      // With the Builder default (global net monitoring off) the second argument is true.
      mNetMonitorEventFactory = new NetMonitorFactory(mId, !builder.mGlobalNetMonitoringEnable, options.getNetPerformanceMonitor());
      clientBuilder.addNetMonitorFactory(mNetMonitorEventFactory);
    }
    // Added after the report and monitor factories.
    if (null != builder.mEventListenerFactory) {
      clientBuilder.addEventListenerFactory(builder.mEventListenerFactory);
    }
    mRealDrariRoClient = clientBuilder.build();
    // Runs after build() because it writes a field of the built proxy.
    initConnectedListener();
    // Calls post work to the core looper, not to the thread that built the client.
    mWorkerHandler = new Handler(CoreUtils.getDrariRoLooper());
    // The app id is passed as a string, e.g. appId 1001 becomes "1001".
    LogFileUtils.init(String.valueOf(options.getAppId()), mId);
    LogFileUtils.initForClient(mId);
    DrariRoLog.get(mId).i(TAG, "DrariRoClient init,DrariRo version:%s,App version:%s", options.getDrariRoVersion(), options.getVersionName());
    DrariRoLog.get(mId).d(TAG, "DrariRoClient created,current appId:%d", options.getAppId());
  }

  /**
   * Checks run in a fixed order and the first failure throws; for example, options with a valid
   * appId but no platform name fail with the platform message even if appName is also missing.
   * AppId and versionCode are rejected only when exactly -1, so 0 passes. The dispatcher check
   * normally passes because getDrariRoOptions() supplies a default one, and fails only after an
   * explicit setDispatcher(null).
   */
  private void checkDrariRoOptions(DrariRoOptions options) {
    if (options == null) {
      throw new NullPointerException("DrariRoOptions is null,please create instance by Builder.");
    } else if (options.getAppId() == -1) {
      throw new IllegalArgumentException("AppId invalidate,please setAppId first.");
    } else if (options.getPlatformName() == null) {
      throw new IllegalArgumentException("platform must be not null,please setPlatformName first.");
    } else if (options.getAppName() == null) {
      throw new IllegalArgumentException("appName must be not null,please setAppName first");
    } else if (options.getVersionName() == null) {
      throw new IllegalArgumentException("versionName must be not null,please setVersionName first");
    } else if (options.getVersionCode() == -1) {
      throw new IllegalArgumentException("versioncode invalidate,please setVersionCode first.");
    } else if (options.getReleaseChannel() == null) {
      throw new IllegalArgumentException("releaseChannel must be not null,please setReleaseChannel first.");
    } else if (options.getPackageName() == null) {
      throw new IllegalArgumentException("packageName must be not null,please setPackageName first.");
    } else if (options.getMaxReadDataMB() <= 0) {
      throw new IllegalArgumentException("maxReadDataMB must be >0,please setMaxReadDataMB first.");
    } else if (options.getMaxWriteDataMB() <= 0) {
      throw new IllegalArgumentException("maxWriteDataMB must be >0,please setMaxWriteDataMB first.");
    } else if (options.getDispatcher() == null) {
      throw new IllegalArgumentException("dispatcher must be not null,please setDispatcher first.");
    }
  }

  /**
   * 设置一个空实现的连接监听
   */
  private void initConnectedListener() {
    mRealDrariRoClient.connectedListener = new DrariRoClient2.ConnectedListener() {
    };
  }

  private String initLogger(Builder builder) {
    int id = builder.mId;
    // The prefix carries the id, e.g. "[ID:2]DrariRoLog_" for id 2.
    DrariRoLogger logger = new DrariRoLogger("[ID:" + id + "]DrariRoLog_");
    // Debug sends logs to logcat; otherwise to CallbackLogPrinter wrapping mOpenPrinter, which is
    // null unless setOpenPrinter was called.
    if (builder.mIsDebug) {
      logger.addPrinter(new LogcatPrinter());
    } else {
      logger.addPrinter(new CallbackLogPrinter(builder.mOpenPrinter));
    }
    String logPath = builder.mLogPath;
    if (builder.mLog2FileEnable) {
      // With no path given, the app's external files dir is used. For id 2 this gives
      // "<externalFiles>/drariro/log/2/".
      if (TextUtils.isEmpty(logPath)) {
        File files = DrariRoApp.getApp().getExternalFilesDir(null);
        if (files != null) {
          logPath = files.getAbsolutePath() + "/drariro/log/" + id + "/";
        }
      } else {
        // A caller-supplied path gets the same suffix. For example, "/sdcard/x" becomes
        // "/sdcard/x/drariro/log/2/".
        logPath += "/drariro/log/" + id + "/";
      }
      // Empty when the external files dir was null, in which case no file printer is added and the
      // returned path stays empty.
      if (!TextUtils.isEmpty(logPath)) {
        // With setMaxLogSize(0) and setMaxLogKeepDays(-1) this gives 8388608 bytes and 5 days; the
        // file count is always 20.
        StreamPrinter.Builder printerBuilder = new StreamPrinter.Builder(logPath)
              .setMaxSize(builder.mMaxLogSize > 0 ? builder.mMaxLogSize : DEFAULT_LOG_SIZE)
              .setMaxKeepDays(builder.mMaxLogKeepDays > 0 ? builder.mMaxLogKeepDays : DEFAULT_LOG_KEEP)
              .setMaxLogFileCount(DEFAULT_MAX_LOG_FILE_COUNT);
        // Debug builds write plain log files; other builds encode them with ENCODE_SEED.
        if (!builder.mIsDebug) {
          printerBuilder.setEncoder(new LogEncoder(ENCODE_SEED));
        }
        logger.addPrinter(printerBuilder.build());
      }
    }
    // Added in both debug and non-debug modes.
    logger.addInterceptor(new LogInterceptor(ENCODE_SEED));
    // Clients built with the same id register under the same key.
    DrariRoLog.put(id, logger);
    // Null when file logging is off and no path was given.
    return logPath;
  }

  /**
   * Delegates to the proxy; the state it reads is held there, not in this class.
   */
  public boolean hasLoginAction() {
    return mRealDrariRoClient.hasLoginAction();
  }

  public int getId() {
    return mId;
  }

  public String getLogPath() {
    return mLogPath;
  }

  /**
   * Older listener type with its own list, separate from the status listeners below; null is
   * ignored.
   */
  @Deprecated
  public void addOnLoginStateChangedListener(OnLoginStateChangedListener listener)
  {
    if (listener != null) {
      mRealDrariRoClient.mLoginStateChangedListeners.add(listener);
    }
  }

  @Deprecated
  public void removeOnLoginStateChangedListener(OnLoginStateChangedListener listener) {
    if (listener != null) {
      mRealDrariRoClient.mLoginStateChangedListeners.remove(listener);
    }
  }

  /**
   * Null is ignored; adding the same listener twice depends on the proxy's list type.
   */
  public void addOnLoginStatusChangedListener(OnLoginStatusChangedListener listener)
  {
    if (listener != null) {
      mRealDrariRoClient.mLoginStatusChangedListeners.add(listener);
    }
  }

  public void removeOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
    if (listener != null) {
      mRealDrariRoClient.mLoginStatusChangedListeners.remove(listener);
    }
  }

  /**
   * Clears only the deprecated state list; status listeners stay.
   */
  @Deprecated
  public void removeAllOnLoginStateChangedListeners()
  {
    mRealDrariRoClient.mLoginStateChangedListeners.clear();
  }

  public void removeAllLoginStatusChangedListeners() {
    mRealDrariRoClient.mLoginStatusChangedListeners.clear();
  }

  /**
   * Deprecated connect-state list, kept apart from connectStatusListeners.
   */
  @Deprecated
  public void addOnConnectStateListener(OnConnectStateListener listener)
  {
    if (listener != null) {
      mRealDrariRoClient.connectStateListeners.add(listener);
    }
  }

  @Deprecated
  public void removeOnConnectStateListener(OnConnectStateListener listener)
  {
    if (listener != null) {
      mRealDrariRoClient.connectStateListeners.remove(listener);
    }
  }

  /**
   * Null is ignored; remove with the same instance to detach.
   */
  public void addOnConnectStatusListener(OnConnectStatusListener listener)
  {
    if (listener != null) {
      mRealDrariRoClient.connectStatusListeners.add(listener);
    }
  }

  public void removeOnConnectStatusListener(OnConnectStatusListener listener)
  {
    if (listener != null) {
      mRealDrariRoClient.connectStatusListeners.remove(listener);
    }
  }

  @Deprecated
  public void removeAllOnConnectStateListeners()
  {
    mRealDrariRoClient.connectStateListeners.clear();
  }

  public void removeAllOnConnectStatusListeners()
  {
    mRealDrariRoClient.connectStatusListeners.clear();
  }

  /**
   * Packet and push listeners live in separate lists, so one listener type never receives the
   * other's events through these methods.
   */
  public void addOnPacketReceivedListener(OnPacketReceivedListener listener) {
    if (listener != null) {
      mRealDrariRoClient.mPacketReceivedListeners.add(listener);
    }
  }

  public void removeOnPacketReceivedListener(OnPacketReceivedListener listener) {
    if (listener != null) {
      mRealDrariRoClient.mPacketReceivedListeners.remove(listener);
    }
  }

  public void removeAllOnPacketReceivedListeners() {
    mRealDrariRoClient.mPacketReceivedListeners.clear();
  }


  public void addOnPushReceivedListener(OnPushReceivedListener listener) {
    if (listener != null) {
      mRealDrariRoClient.mPushReceivedListeners.add(listener);
    }
  }

  public void removeOnPushReceivedListener(OnPushReceivedListener listener)  {
    if (listener != null) {
      mRealDrariRoClient.mPushReceivedListeners.remove(listener);
    }
  }

  public void removeAllOnPushReceivedListeners()  {
    mRealDrariRoClient.mPushReceivedListeners.clear();
  }

  /**
   * Reads the proxy field directly, without taking any lock.
   */
  public ConnectStatus getConnectStatus()
  {
    return mRealDrariRoClient.mConnectStatus;
  }

  public boolean isLogin()
  {
    return mRealDrariRoClient.isLoggedIn();
  }

  /**
   * 登录接口
   *
   * @param uid           小米账号 userId
   * @param cUserId       长连信息 userId
   * @param serviceToken  登录凭证token
   * @param rememberLogin 是否在本地记录登录信息
   */
  public void login(String uid, String cUserId, String serviceToken, boolean rememberLogin) {
    ((RealDrariRoClient) mRealDrariRoClient.mRealClient).login(uid, cUserId, serviceToken, null, rememberLogin);
  }

  /**
   * @param uid           小米账号 userId
   * @param cUserId       长连信息 userId
   * @param serviceToken  登录凭证token
   * @param securityKey   安全密钥
   * @param rememberLogin 是否在本地记录登录信息
   */
  public void login(String uid, String cUserId, String serviceToken, byte[] securityKey, boolean rememberLogin)
  {
    ((RealDrariRoClient) mRealDrariRoClient.mRealClient).login(uid, cUserId, serviceToken, securityKey, rememberLogin);
  }

  /**
  * 自动登录；无法自动登录时会通知自动登录失败，此时请调用login进行手动登录
  */
  public void autoLogin(String uid, String cUserId, String serviceToken, boolean rememberLogin)
  {
    RealDrariRoClient client = (RealDrariRoClient) mRealDrariRoClient.mRealClient;
    if(!client.tryAutoLogin(uid, cUserId, serviceToken, null, rememberLogin)) {
      // A failed attempt is reported explicitly here, which is how the auto-login listener learns
      // it must fall back to login().
      client.onAutoLoginFailed();
    }
  }

  /**
  *  设置自动登陆监听
  */
  public void setOnAutoLoginListener(OnAutoLoginListener autoLoginListener) {
    ((RealDrariRoClient) mRealDrariRoClient.mRealClient).mAutoLoginListener = autoLoginListener;
  }

  /**
   * 退出登录，将登录状态重置为未登录
   */
  public void logout()
  {
    DrariRoClient2 proxyClient = mRealDrariRoClient;
    DrariRoLog.get(proxyClient.mOptions.getId()).i("ProxyDrariRoClient", "logout...");
    RealDrariRoClient realLink = (RealDrariRoClient) proxyClient.mRealClient;
    // Only the login status is reset; the link is not disconnected and the connect flags are
    // untouched.
    realLink.updateLoginStatus(LoginStatus.UNLOGIN, false, false);
  }

  public Call newCall(PacketData packet)
  {
    // Timeout 0 maps to no per-call timeout.
    return newCall(packet, 0);
  }

  public Call newCall(PacketData packet, int timeout)
  {
    // Non-positive timeouts become null, so newCall(p, -5) behaves like newCall(p).
    return new PacketCall(getId(), packet, mRealDrariRoClient, mWorkerHandler, (timeout <= 0 ? null:Integer.valueOf(timeout)));
  }

  @Deprecated
  public Call newCall(PacketData packet, boolean sync)
  {
    // The sync flag is not passed on.
    return newCall(packet, sync, 0);
  }

  @Deprecated
  public Call newCall(PacketData packet, boolean sync, int timeout)
  {
    // Builds the same PacketCall as newCall(packet, timeout); sync has no effect here.
    return new PacketCall(getId(), packet, mRealDrariRoClient, mWorkerHandler, (timeout <= 0 ? null:Integer.valueOf(timeout)));
  }

  public boolean isConnectCalled()
  {
    // Reports whether connect() was called, not whether the link is up; see isConnected().
    return mRealDrariRoClient.mConnectCalled.get();
  }

  public void connect()
  {
    DrariRoClient2 proxyClient = mRealDrariRoClient;
    // The atomic getAndSet makes a second connect() only log, so listeners are not registered
    // twice.
    if (proxyClient.mConnectCalled.getAndSet(true)) {
      DrariRoLog.get(proxyClient.mOptions.getId()).i("ProxyDrariRoClient", "connect() is called.");
    } else {
      // Set to false below only for states 0 and 3; other states that pass the guard are
      // disconnected first.
      boolean needDisconnect = true;
      ((RealDrariRoClient) proxyClient.mRealClient).mConnectCalled.getAndSet(true);
      DrariRoLog.get(proxyClient.mOptions.getId()).i("ProxyDrariRoClient", "connect...start connect.");
      // Paired with the unregister calls in disconnect().
      CoreNetStateManager.getInstance().registerNetStateOrIpChangedListener(proxyClient.mNetStateListener);
      DrariRoAppLifecycle.get().registerAppStatusChangedListener(proxyClient.mAppStatusListener);
      RealDrariRoClient realLink = (RealDrariRoClient) proxyClient.mRealClient;
      // Locks the real client so its state and link are read together.
      synchronized (realLink) {
        DrariRoLog.get(realLink.options.getId()).d("RealLink", "connect() lock start.");
        RealLinkClient linkClient = realLink.mLinkClient;
        // 已在连接中或已连接时不再重复连接
        if (realLink.currentState == 1 || realLink.currentState == 6 || realLink.currentState == 7
              || linkClient != null && linkClient.isConnected() && linkClient.connectPending.get()) {
          // Returning here leaves both connect flags true and the listeners registered, with no
          // connect message sent.
          DrariRoLog.get(realLink.options.getId()).w("RealLink", "connect...state has started or connected.");
          return;
        }
        // For currentState 0 or 3 the disconnect step before connecting is skipped.
        if (realLink.currentState == 0 || realLink.currentState == 3) {
          needDisconnect = false;
        }
        DrariRoLog.get(realLink.options.getId()).d("RealLink", "connect() lock end.");
      }
      if (needDisconnect) {
        // Called outside the lock taken above.
        realLink.disconnect();
      }
      // Removing queued message 0 before sending one keeps repeated triggers from queuing several
      // connect attempts.
      realLink.mHandler.removeMessages(0);
      realLink.mHandler.sendEmptyMessage(0);
    }
  }

  public void reconnect()
  {
    // Unlike connect(), this forwards to the proxy without touching the flags here.
    mRealDrariRoClient.reconnect();
  }

  public void disconnect()
  {
    DrariRoClient2 proxyClient = mRealDrariRoClient;
    // When connect() was never called, only a log line is written, but the worker handler is still
    // cleared below.
    if (!proxyClient.mConnectCalled.get()) {
      DrariRoLog.get(proxyClient.mOptions.getId()).i("ProxyDrariRoClient", "current already disconnected.");
    } else {
      DrariRoLog.get(proxyClient.mOptions.getId()).i("ProxyDrariRoClient", "disconnect...all will be disconnect.");
      // Mirrors the registrations made in connect().
      CoreNetStateManager.getInstance().unregisterNetSTateOrIpChangedListener(proxyClient.mNetStateListener);
      DrariRoAppLifecycle.get().unregisterAppStatusChangedListener(proxyClient.mAppStatusListener);
      RealDrariRoClient realLink = (RealDrariRoClient) proxyClient.mRealClient;
      realLink.disconnect();
      DrariRoLog.get(realLink.options.getId()).d("RealLink", "RealLink disconnect...");
      ((RealDrariRoClient) proxyClient.mRealClient).mConnectCalled.getAndSet(false);
      // Resetting the proxy flag last lets the next connect() pass its getAndSet guard.
      proxyClient.mConnectCalled.getAndSet(false);
    }
    // Runs on both branches and drops every pending PacketCall task posted to the worker handler.
    mWorkerHandler.removeCallbacksAndMessages(null);
  }

  public boolean isConnected() {
    // Same three-part check that connect() uses to refuse a second connect.
    RealLinkClient linkClient = ((RealDrariRoClient) mRealDrariRoClient.mRealClient).mLinkClient;
    // False whenever no link client exists yet.
    return linkClient != null && linkClient.isConnected() && linkClient.connectPending.get();
  }

  /**
   * 清除本地缓存
   */
  public void clearCache()
  {
    // Clears only the store keyed by this client's id; apply() does not wait for the write.
    CacheStore.getStore(getId()).edit().clear().apply();
  }

  public void setHeartInitInterval(int heartIntervalSec)
  {
    // The value is stored on the real client and, if a link with an adaptive strategy exists,
    // applied to it at once; with no link only the stored value changes.
    RealDrariRoClient realLink = (RealDrariRoClient) mRealDrariRoClient.mRealClient;
    realLink.mHeartInitInterval = heartIntervalSec;
    RealLinkClient linkClient = realLink.mLinkClient;
    if (linkClient != null) {
      AdaptiveHeartbeatStrategy strategy = linkClient.getCustomHeartbeatStrategy();
      if (strategy != null) {
        strategy.setInitInterval(heartIntervalSec);
      }
    }
  }

  /**
   * Same store-then-apply pattern as setHeartInitInterval, for the maximum interval.
   */
  public void setHeartMaxInterval(int heartIntervalSec)
  {
    RealDrariRoClient realLink = (RealDrariRoClient) mRealDrariRoClient.mRealClient;
    realLink.mHeartMaxInterval = heartIntervalSec;
    RealLinkClient linkClient = realLink.mLinkClient;
    if (linkClient != null) {
      AdaptiveHeartbeatStrategy strategy = linkClient.getCustomHeartbeatStrategy();
      if (strategy != null) {
        strategy.setMaxInterval(heartIntervalSec);
      }
    }
  }

  /**
   * Same pattern, for the step by which the interval grows.
   */
  public void setHeartIncreaseInterval(int heartIntervalSec)
  {
    RealDrariRoClient realLink = (RealDrariRoClient) mRealDrariRoClient.mRealClient;
    realLink.mHeartIncreaseInterval = heartIntervalSec;
    RealLinkClient linkClient = realLink.mLinkClient;
    if (linkClient != null) {
      AdaptiveHeartbeatStrategy strategy = linkClient.getCustomHeartbeatStrategy();
      if (strategy != null) {
        strategy.setIncreaseInterval(heartIntervalSec);
      }
    }
  }

  /**
   * Same pattern, for the step by which the interval shrinks.
   */
  public void setHeartDecreaseInterval(int heartIntervalSec)
  {
    RealDrariRoClient realLink = (RealDrariRoClient) mRealDrariRoClient.mRealClient;
    realLink.mHeartDecreaseInterval = heartIntervalSec;
    RealLinkClient linkClient = realLink.mLinkClient;
    if (linkClient != null) {
      AdaptiveHeartbeatStrategy strategy = linkClient.getCustomHeartbeatStrategy();
      if (strategy != null) {
        strategy.setDecreaseInterval(heartIntervalSec);
      }
    }
  }

  public void clearLogFile()
  {
    // Uses mLogPath, so with file logging off it acts on the raw Builder path, which may be null.
    LogFileUtils.clear(getLogPath());
  }

  public Dispatcher getDispatcher()
  {
    // Returns the default Dispatcher the Builder created when none was set.
    return mRealDrariRoClient.mOptions.getDispatcher();
  }

  public String getUserId()
  {
    // Reads the account through the real client's options rather than the proxy.
    return ((RealDrariRoClient) mRealDrariRoClient.mRealClient).options.getDrariRoDataHelper().getAccountInfo().getUserId();
  }
  
  /**
   * Collects options for DrariRoClient. The constructor defaults are: packet reader and encoder, a
   * heartbeat protocol, 3 connect retries with retry enabled, and a performance monitor loaded by
   * reflection.
   */
  public static class Builder
  {
    /**
     * Receives most setter values; it is built only once, in getDrariRoOptions().
     */
    private final DrariRoOptions.Builder mOptionsBuilder;
    /**
     * Passed to the proxy builder in the order they were added.
     */
    private final List<Interceptor> mInterceptors;
    /**
     * Raw path; initLogger appends "/drariro/log/<id>/".
     */
    private String mLogPath;
    private boolean mIsDebug;
    private DrariRoPrinter mOpenPrinter;
    /**
     * Defaults to 0, which is also the id the constructor's HeartBeatProtocol receives.
     */
    private int mId = 0;
    /**
     * Cache filled on the first getDrariRoOptions() call.
     */
    private DrariRoOptions mDrariRoOptions;
    private boolean mCallReportEnable = true;
    private boolean mCallMonitorEnable = true;
    /**
     * Zero until set; non-positive values fall back to DEFAULT_LOG_SIZE.
     */
    private int mMaxLogSize;
    /**
     * Zero until set; non-positive values fall back to DEFAULT_LOG_KEEP.
     */
    private int mMaxLogKeepDays;
    private boolean mIsSetDispatcher = false;
    /**
     * File logging is on by default.
     */
    private boolean mLog2FileEnable = true;
    /**
     * Off by default; the constructor passes its negation to NetMonitorFactory.
     */
    private boolean mGlobalNetMonitoringEnable = false;
    /**
     * The last eventListener or eventListenerFactory call wins.
     */
    private LinkEventListener.Factory mEventListenerFactory;
    
    public Builder()
    {
      mInterceptors = new ArrayList<Interceptor>();
      mOptionsBuilder = new DrariRoOptions.Builder()
            .setReaderProtocol(new PacketReaderProtocol())
            .setRequestDataConverter(new PacketEncoder())
            .setHeartBeatProtocol(new HeartBeatProtocol(mId))
            .setMaxRetryConnectTimes(3)
            .setCanRetryConnect(true)
            .setNetPerformanceMonitor((NetPerformanceMonitor)DrariRoUtils.newInstance("com.mi.drariro.performance.DrariRoNetworkMonitor"));
    }

    public Builder      setId(int id)
    {
      // A call after getDrariRoOptions() has run changes mId but not the already cached options.
      mId = id;
      // The heartbeat protocol reads the client's own cache, so it follows the id.
      mOptionsBuilder.setId(id).setHeartBeatProtocol(new HeartBeatProtocol(id));
      return this;
    }

    /**
     * 调试模式下日志输出到logcat
     */
    public Builder      setDebug(boolean debug)
    {
      // Read in initLogger: it picks the logcat or callback printer and decides whether log files
      // are encoded.
      mIsDebug = debug;
      return this;
    }

    /**
     * 日志可以写到外部路径，方便分析
     */
    public Builder      setLogPath(String path)
    {
      // Used for the file printer only while file logging is enabled; null or empty falls back to
      // the external files dir.
      mLogPath = path;
      return this;
    }

    /**
     * The constructor rejects an appId of -1.
     */
    public Builder setAppId(int appId) {
      mOptionsBuilder.setAppId(appId);
      return this;
    }

    public Builder setAppName(String appName) {
      mOptionsBuilder.setAppName(appName);
      return this;
    }

    public Builder setPlatformName(String platform) {
      mOptionsBuilder.setPlatformName(platform);
      return this;
    }

    public Builder setVersionName(String versionName) {
      mOptionsBuilder.setVersionName(versionName);
      return this;
    }

    /**
     * The constructor rejects a version code of -1.
     */
    public Builder setVersionCode(int versionCode) {
      mOptionsBuilder.setVersionCode(versionCode);
      return this;
    }

    public Builder setReleaseChannel(String releaseChannel) {
      mOptionsBuilder.setReleaseChannel(releaseChannel);
      return this;
    }

    public Builder setPackageName(String packageName) {
      mOptionsBuilder.setPackageName(packageName);
      return this;
    }

    /**
     * Must be above 0, or the constructor throws.
     */
    public Builder setMaxReadDataMB(int maxReadData) {
      mOptionsBuilder.setMaxReadDataMB(maxReadData);
      return this;
    }

    /**
     * Must be above 0, or the constructor throws.
     */
    public Builder setMaxWriteDataMB(int maxWriteData) {
      mOptionsBuilder.setMaxWriteDataMB(maxWriteData);
      return this;
    }
    
    public Builder setIpConfig(DrariRoIpConfig config) {
      mOptionsBuilder.setIpConfig(config);
      return this;
    }

    public Builder setQoSEnable(boolean enable) {
      mOptionsBuilder.setQoSEnable(enable);
      return this;
    }

    public Builder setBackgroundActivityEnable(boolean backgroundActivityMapping) {
      mOptionsBuilder.setBackgroundActivityEnable(backgroundActivityMapping);
      return this;
    }

    //设置备份服务器
    public Builder setBackupServer(String backupServer) {
      mOptionsBuilder.setBackupServer(backupServer);
      return this;
    }

    public Builder setGv(String gv) {
      mOptionsBuilder.setGv(gv);
      return this;
    }

    /**
     * Records that a dispatcher was set explicitly, so getDrariRoOptions() does not replace it with
     * a default one.
     */
    public Builder setDispatcher(Dispatcher dispatcher)
    {
      // setDispatcher(null) still sets the flag, so no default is supplied and the constructor
      // throws.
      mOptionsBuilder.setDispatcher(dispatcher);
      mIsSetDispatcher = true;
      return this;
    }

    /**
     * Stored through the options builder's device info factory setter.
     */
    public Builder deviceInfoProvider(final DeviceInfoProvider deviceInfoProvider) {
      mOptionsBuilder.setDeviceInfoFactory(deviceInfoProvider);
      return this;
    }

    public DrariRoOptions getDrariRoOptions()
    {
      // Once built, later setter calls on mOptionsBuilder no longer reach the options returned
      // here or used by build().
      if (null == mDrariRoOptions) {

        if (!mIsSetDispatcher) {
          // A fresh default Dispatcher is made only when none was set explicitly.
          mOptionsBuilder.setDispatcher(new Dispatcher());
        }
        mDrariRoOptions = mOptionsBuilder.build();
      }
      return mDrariRoOptions;
    }

    public Builder      setGlobalPushEnable(boolean enable)
    {
      mOptionsBuilder.setGlobalPushEnable(enable);
      return this;
    }

    public Builder      addInterceptor(Interceptor interceptor)
    {
      // Null is ignored.
      if (null != interceptor) {
        mInterceptors.add(interceptor);
      }
      return this;
    }

    public Builder      setLinkMode(int linkMode)
    {
      mOptionsBuilder.setLinkMode(linkMode);
      return this;
    }

    public Builder      addInterceptors(List<Interceptor> interceptors)
    {
      // A null list is ignored, but null elements inside a list are added as they are.
      if (null != interceptors) {
        mInterceptors.addAll(interceptors);
      }
      return this;
    }

    /**
     * 设置connect的超时时间
     */
    public Builder setConnectTimeout(int timeout) {
      mOptionsBuilder.setConnectTimeout(timeout);
      return this;
    }

    /**
     * 设置请求的超时时间
     */
    public Builder setRequestTimeout(int timeout) {
      mOptionsBuilder.setRequestTimeout(timeout);
      return this;
    }

    /**
     * 设置语言代码
     */
    public Builder setLanguageCode(String languageCode) {
      mOptionsBuilder.setLanguageCode(languageCode);
      return this;
    }

    /**
     * 设置Domain
     */
    public Builder setDomain(String domain) {
      mOptionsBuilder.setDomain(domain);
      return this;
    }

    /**
     * Read in initLogger; when false, no file printer is added and getLogPath() returns the raw
     * path.
     */
    public Builder setLog2FileEnable(boolean log2File) {
      mLog2FileEnable = log2File;
      return this;
    }

    /**
     * Non-positive values fall back to 8388608 bytes.
     */
    public Builder setMaxLogSize(int size) {
      mMaxLogSize = size;
      return this;
    }

    /**
     * Non-positive values fall back to 5 days.
     */
    public Builder setMaxLogKeepDays(int day) {
      mMaxLogKeepDays = day;
      return this;
    }

    public Builder setCallReportEnable(boolean callReportEnable) {
      // Even when true, the report listener is added only if the static one is set.
      mCallReportEnable = callReportEnable;
      return this;
    }

    public Builder setCallMonitorEnable(boolean callMonitorEnable) {
      mCallMonitorEnable = callMonitorEnable;
      return this;
    }
    
    /**
     * 非调试模式下的日志输出
     */
    public Builder setOpenPrinter(DrariRoPrinter printer) {

      // Used only in non-debug mode, wrapped in CallbackLogPrinter.
      mOpenPrinter = printer;
      return this;
    }

    /**
     * 设置互联网监控开关
     *
     * @param netMonitoringEnable 互联网监控开关
     */
    public Builder setGlobalNetMonitoringEnable(boolean netMonitoringEnable) {

      mGlobalNetMonitoringEnable = netMonitoringEnable;
      return this;
    }

    public Builder setShortConnectionKeepAlive(int keepAliveSec) {
      mOptionsBuilder.setShortConnectionKeepAlive(keepAliveSec);
      return this;
    }

    public Builder      eventListener(LinkEventListener listener)
    {
      // Unlike addInterceptor, null is rejected rather than ignored.
      if (null == listener) {
        throw new NullPointerException("eventListener == null");
      }
      // Wraps the single listener in a factory, replacing any factory set earlier.
      mEventListenerFactory = LinkEventListener.factory(listener);
      return this;
    }

    public Builder      eventListenerFactory(LinkEventListener.Factory factory)
    {
      if (null == factory) {
        throw new NullPointerException("eventListenerFactory == null");
      }
      mEventListenerFactory = factory;
      return this;
    }

    /**
     * 心跳初始间隔
     */
    public Builder setHeartInitInterval(int initialInterval) {
      // Starting values; the client's setHeart* methods can change them later at runtime.
      mOptionsBuilder.setHeartInitInterval(initialInterval);
      return this;
    }

    /**
     * 心跳最大间隔
     */
    public Builder setHeartMaxInterval(int maxInterval) {
      mOptionsBuilder.setHeartMaxInterval(maxInterval);
      return this;
    }

    /**
     * 心跳间隔增大的幅度
     */
    public Builder setHeartIncreaseInterval(int increaseInterval) {
      mOptionsBuilder.setHeartIncreaseInterval(increaseInterval);
      return this;
    }

    /**
     * 心跳间隔减小的幅度
     */
    public Builder setHeartDecreaseInterval(int decreaseInterval) {
      mOptionsBuilder.setHeartDecreaseInterval(decreaseInterval);
      return this;
    }

    /**
     * 设置网络变化时是否重发
     */
    @Deprecated
    public Builder setResendWhenNetChangedEnable(boolean resend) {
      // Forwarded as is to the options builder.
      mOptionsBuilder.setResendWhenNetChangedEnable(resend);
      return this;
    }    
    
    /**
     * 创建一个client实例
     */
    public DrariRoClient build()
    {
      // Repeated calls create separate clients that share the same cached DrariRoOptions and its
      // Dispatcher, and each registers a logger again under the same id.
      return new DrariRoClient(this);
    }
  } // Builder
}
