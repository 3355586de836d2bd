/*
 * Tracks the network type and local IP address for CoreNetStateManager below Android N, and
 * notifies two sets of listeners when either changes. Registering the first listener of either
 * kind posts to the handler, seeds the stored state and registers this object for connectivity
 * broadcasts. Removing the last listener of both kinds unregisters it. Each broadcast is debounced
 * onto the handler and runs dispatchNetState, which re-detects the type through
 * getCurrentNetState, compares the type and the IP with the stored values, and calls the
 * listeners. While the last dispatched state is NONE, scheduleDetect keeps re-posting the same
 * dispatch at growing intervals, since no broadcast may arrive.
 */
package com.mi.drariro.core.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mi.drariro.core.CoreLink;
import com.mi.drariro.core.bean.NetState;
import com.mi.drariro.core.utils.CoreUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CoreNetHelperImplV19 extends BroadcastReceiver implements INetHelper {
    /**
     * Holds the result of the most recent detection. Every getCurrentNetState call overwrites it,
     * so dispatchNetState reads it before detecting to get the prior value.
     */
    public volatile NetState mCurrentState;

    /**
     * Current polling interval in ms used by scheduleDetect. A value of 0 means it has not been
     * set yet, and it is then replaced by DELAY_NETWORK_DETECT.
     */
    public int mDetectDelay;
    public final Handler mHandler;
    /**
     * Holds the state last dispatched to listeners, or the one seeded at first registration.
     * scheduleDetect polls only while this is NONE.
     */
    public volatile NetState mLastNetState;
    /**
     * Holds the address seen at the last dispatch, which is compared with a fresh lookup to decide
     * ipDirty. It is cleared to "" whenever detection finds NONE.
     */
    public String mLastIpAddress;

    /**
     * These sets are backed by a ConcurrentHashMap, so a listener added twice is stored once. The
     * size checks in register and unregister rely on this to spot the first add and the last
     * removal.
     */
    public final Set<OnNetStateChangedListener> mNetStateChangedListeners = Collections.newSetFromMap(new ConcurrentHashMap<OnNetStateChangedListener, Boolean>());
    public final Set<OnNetStateOrIpChangedListener> mNetStateOrIpChangedListeners = Collections.newSetFromMap(new ConcurrentHashMap<OnNetStateOrIpChangedListener, Boolean>());

    /**
     * 存储最新检测到的网络类型.
     */
    public volatile NetState mLatestNetState;

    /**
     * Posted by onReceive after 50 ms. It is kept separate from mDetectTask so that each can be
     * removed from the handler queue on its own.
     */
    public final Runnable mConnectivityChangeTask = new Runnable() {
        @Override
        public void run() {
            dispatchNetState(CoreNetHelperImplV19.this);
        }
    };

    /**
     * Re-posted by scheduleDetect while no network is found. It runs the same dispatch as a
     * broadcast does.
     */
    public final Runnable mDetectTask = new Runnable() {
        @Override
        public void run() {
            dispatchNetState(CoreNetHelperImplV19.this);//探测当前网络类型
        }
    };


    public CoreNetHelperImplV19(Handler handler) {
        mHandler = handler;
    }

    /**
     * Runs on the handler thread from either task. The change test compares against both the
     * pre-detection mCurrentState and mLastNetState, so a change is still caught if some other
     * getCurrentNetState caller has already refreshed mCurrentState.
     */
    public static void dispatchNetState(CoreNetHelperImplV19 netHelperV18) {
        final NetState oldState = netHelperV18.mCurrentState;
        final NetState state = netHelperV18.getCurrentNetState();//当前网络类型


        boolean ipDirty = false;
        // Stays "" when no IP listener is registered, so ipDirty is false and mLastIpAddress is
        // later overwritten with "".
        String iPAddress = "";
        // 只有注册了 IP 变化监听时才去取 IP 地址
        if (netHelperV18.mNetStateOrIpChangedListeners.size() > 0) {
            iPAddress = CoreUtils.getIPAddress(true);
            ipDirty = !TextUtils.equals(netHelperV18.mLastIpAddress, iPAddress);
        }

        // Example: the last dispatched state is WIFI and detection now gives NONE. mLastNetState
        // != state, so netStateChanged is true even if oldState was already NONE.
        boolean netStateChanged = netHelperV18.mLastNetState != state || oldState != state;

        // An IP-only change still updates the stored values and reaches IP listeners, but
        // state-only listeners are skipped. The third callback argument tells IP listeners which
        // case applies.
        if (netStateChanged || ipDirty) {
            // These fields are written under the same lock that getCurrentNetState and
            // getLatestNetState use.
            synchronized (netHelperV18) {
                netHelperV18.mLastNetState = state;
                netHelperV18.mLatestNetState = state;
                netHelperV18.mLastIpAddress = iPAddress;
            }

            // Runs after mLastNetState is updated, so it sees the new state. A change to NONE
            // starts polling, and a change away from NONE resets the interval.
            netHelperV18.scheduleDetect();

            if (netStateChanged) {
                for (OnNetStateChangedListener listener : netHelperV18.mNetStateChangedListeners) {
                    if (listener != null) {
                        listener.onNetStateChanged(state);
                    }
                }
            }

            for (OnNetStateOrIpChangedListener listener : netHelperV18.mNetStateOrIpChangedListeners) {
                if (listener != null) {
                    listener.onNetStateOrIpChanged(state, iPAddress, ipDirty);
                }
            }

        } else {
            // Nothing changed. When the state is still NONE, this posts the next poll with a
            // longer delay, which keeps the polling loop alive.
            netHelperV18.scheduleDetect();
        }

    }

    /**
     * 检测当前网络类型
     *
     * @return NetState
     */
    public final NetState detectNetState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CoreLink.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return NetState.NONE;
        }

        // 检查以太网
        NetworkInfo ethernetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        // Ethernet is checked before the active network, so an Ethernet link that is connected or
        // connecting reports ETHERNET even when another network is active.
        if (ethernetInfo != null && ethernetInfo.getState() != null) {
            if (ethernetInfo.getState() == NetworkInfo.State.CONNECTED
                    || ethernetInfo.getState() == NetworkInfo.State.CONNECTING) {
                return NetState.ETHERNET;
            }
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // If there is no active network, or it is not available, the result is NONE.
        if (null != networkInfo && networkInfo.isAvailable()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return NetState.WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    // Mobile subtypes are grouped by generation. A subtype that is not listed
                    // falls back to its name: "WCDMA", for example, gives MOBILE_3G, and any
                    // unmatched name gives UNKNOWN.
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            return NetState.MOBILE_2G;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            return NetState.MOBILE_3G;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return NetState.MOBILE_4G;
                        case 20:
                            return NetState.MOBILE_5G;
                        case 18:
                            return NetState.MOBILE_4G;
                        default:
                            String opName = networkInfo.getSubtypeName();
                            if ("TD-SCDMA".equalsIgnoreCase(opName) || "WCDMA".equalsIgnoreCase(opName)
                                    || "CDMA2000".equalsIgnoreCase(opName)) {
                                return NetState.MOBILE_3G;
                            } else {
                                return NetState.UNKNOWN;
                            }
                    }
                // Any active type other than Wi-Fi or mobile reports UNKNOWN.
                default:
                    return NetState.UNKNOWN;
            }
        } else {
            return NetState.NONE;
        }
    }

    /**
     * Runs a fresh detection on every call rather than reading a cache, and stores the result in
     * mCurrentState. Clearing mLastIpAddress on NONE means that once a network returns, any
     * non-empty address differs from "" and is reported as an IP change.
     */
    @Override
    public NetState getCurrentNetState() {
        synchronized (CoreNetHelperImplV19.this) {
            mCurrentState = detectNetState();
            if (mCurrentState == NetState.NONE) {
                mLastIpAddress = "";
            }
        }

        return null != mCurrentState ? mCurrentState : NetState.NONE;
    }

    /**
     * Returns the cached state kept by dispatch and registration. Only a call made before any such
     * write runs a detection to fill the cache, so the result can lag until the next dispatch that
     * sees a change.
     */
    @Override
    public NetState getLatestNetState() {
        if (null == mLatestNetState) {
            NetState state = getCurrentNetState();
            synchronized (CoreNetHelperImplV19.this) {
                mLatestNetState = state;
            }
        }

        return null != mLatestNetState ? mLatestNetState : NetState.NONE;
    }

    /**
     * Handles only connectivity-change broadcasts. Removing the pending tasks and re-posting after
     * 50 ms collapses a burst of broadcasts into one dispatch and drops a poll that would
     * duplicate it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // 清除队列中等待处理的 detect 任务
            mHandler.removeCallbacks(mDetectTask);

            // 移除已放入队列中的网络变化任务
            mHandler.removeCallbacks(mConnectivityChangeTask);

            mHandler.postDelayed(mConnectivityChangeTask, 50);
        }
    }

    /**
     * 注册监听网络状态改变
     *
     * @param listener
     */
    @Override
    public void registerNetStateChangedListener(final OnNetStateChangedListener listener) {
        // Null is ignored. Everything else runs on the handler thread, so set changes and receiver
        // registration are serialized with dispatch.
        if (null == listener) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int size = mNetStateChangedListeners.size();
                mNetStateChangedListeners.add(listener);

                // True only for the add that takes the set from empty to one, since a duplicate
                // add leaves the size unchanged. The stored state is seeded so that the first
                // broadcast is compared with the state at registration.
                if (size == 0 && mNetStateChangedListeners.size() == 1) {
                    mLastNetState = getCurrentNetState();
                    synchronized (CoreNetHelperImplV19.this) {
                        mLatestNetState = mLastNetState;
                    }


                    // 尚未注册广播时，注册网络变化广播
                    if (mNetStateOrIpChangedListeners.size() == 0) {
                        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                        CoreLink.getApp().registerReceiver(CoreNetHelperImplV19.this, intentFilter);
                    }
                }
            }
        });
    }

    @Override
    public void registerNetStateOrIpChangedListener(final OnNetStateOrIpChangedListener listener) {
        if (null == listener) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int size = mNetStateOrIpChangedListeners.size();
                mNetStateOrIpChangedListeners.add(listener);

                // Besides the state, this also seeds mLastIpAddress, so the first dispatch reports
                // ipDirty only if the address has really changed.
                if (size == 0 && mNetStateOrIpChangedListeners.size() == 1) {
                    mLastNetState = getCurrentNetState();
                    synchronized (CoreNetHelperImplV19.this) {
                        mLatestNetState = mLastNetState;
                    }
                    mLastIpAddress = CoreUtils.getIPAddress(true);

                    if (mNetStateChangedListeners.size() == 0) {
                        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                        CoreLink.getApp().registerReceiver(CoreNetHelperImplV19.this, intentFilter);
                    }
                }
            }
        });
    }

    @Override
    public void unregisterNetStateChangedListener(final OnNetStateChangedListener listener) {
        if (null == listener) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int size = mNetStateChangedListeners.size();
                mNetStateChangedListeners.remove(listener);

                // Unregisters the shared receiver only when this removal emptied its own set and
                // the other set is already empty. Removing a listener that is not present changes
                // no size and does nothing.
                if (size == 1 && mNetStateChangedListeners.size() == 0 && mNetStateOrIpChangedListeners.size() == 0) {
                    CoreLink.getApp().unregisterReceiver(CoreNetHelperImplV19.this);
                }
            }
        });
    }

    @Override
    public void unregisterNetStateOrIpChangedListener(final OnNetStateOrIpChangedListener listener) {
        if (null == listener) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int size = mNetStateOrIpChangedListeners.size();
                mNetStateOrIpChangedListeners.remove(listener);

                // Follows the same rule as the state-listener removal, with the two sets swapped.
                if (size == 1 && mNetStateOrIpChangedListeners.size() == 0 && mNetStateChangedListeners.size() == 0) {
                    CoreLink.getApp().unregisterReceiver(CoreNetHelperImplV19.this);
                }
            }
        });
    }

    /**
     * 启动定时网络类型检测
     */
    public final void scheduleDetect() {
        // 只有无网络状态时，才去检测
        if (mLastNetState == NetState.NONE) {

            if (0 == mDetectDelay) {
                mDetectDelay = INetHelper.DELAY_NETWORK_DETECT;
            }

            // Backoff trace: the first poll comes after 2000 ms, then 3000, 4000 and so on. Each
            // post adds 1000 until the delay reaches 60000, where it stays.
            mHandler.postDelayed(mDetectTask, mDetectDelay);

            // 检测间隔逐步增大，直到上限
            if (mDetectDelay < INetHelper.DELAY_NETWORK_DETECT_MAX) {
                mDetectDelay += INetHelper.DELAY_NETWORK_DETECT_STEP;
            }
        } else {
            // Any non-NONE state resets the interval, so the next outage starts polling at 2000 ms
            // again.
            mDetectDelay = INetHelper.DELAY_NETWORK_DETECT;
        }
    }
}
