/*
 * Process-wide singleton that picks a network helper by Android version and forwards every state
 * query and listener call to it, so callers never deal with the helper directly.
 */
package com.mi.drariro.core.net;

import internal.milink.core.net.impl.CoreNetHelperImplV24;

import android.os.Build;
import android.os.Handler;

import com.mi.drariro.core.bean.NetState;
import com.mi.drariro.core.utils.CoreUtils;

public final class CoreNetStateManager {

    private static final String TAG = "CoreNetStateManager";
    private static volatile CoreNetStateManager sInstance;

    private final INetHelper mNetHelper;

    private CoreNetStateManager() {
        // Helper callbacks and listener bookkeeping all run on the shared DrariRo handler thread,
        // not the caller's thread.
        Handler callbackHandler = new Handler(CoreUtils.getDrariRoLooper());

        // Android N (API 24) and later use CoreNetHelperImplV24. Earlier versions use the
        // broadcast-based CoreNetHelperImplV19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mNetHelper = new CoreNetHelperImplV24(callbackHandler);
        } else {
            mNetHelper = new CoreNetHelperImplV19(callbackHandler);
        }
    }

    /**
     * Uses double-checked locking. sInstance is volatile, so another thread never sees a partly
     * built instance.
     */
    public static CoreNetStateManager getInstance() {
        if (null == sInstance) {
            synchronized (CoreNetStateManager.class) {
                if (null == sInstance) {
                    sInstance = new CoreNetStateManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Returns the helper's cached state, which is cheap but may lag behind the network.
     */
    public NetState getLatestNetState() {
        return mNetHelper.getLatestNetState();
    }

    /**
     * Asks the helper for the current state, which CoreNetHelperImplV19 detects anew on each call.
     */
    public NetState getNetState() {
        return mNetHelper.getCurrentNetState();
    }

    public void registerNetStateChangedListener(OnNetStateChangedListener listener) {
        mNetHelper.registerNetStateChangedListener(listener);
    }

    public void registerNetStateOrIpChangedListener(OnNetStateOrIpChangedListener listener) {
        mNetHelper.registerNetStateOrIpChangedListener(listener);
    }

    /**
     * 取消监听网络变化，包含 IP 变化
     */
    public void unregisterNetSTateOrIpChangedListener(OnNetStateOrIpChangedListener listener) {
        mNetHelper.unregisterNetStateOrIpChangedListener(listener);
    }


    /**
     * 取消监听网络变化
     */
    public void unregisterNetStateChangedListener(OnNetStateChangedListener listener) {
        mNetHelper.unregisterNetStateChangedListener(listener);
    }
}
