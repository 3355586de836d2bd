package com.mi.drariro.sdk.channel;

import android.text.TextUtils;

import com.mi.drariro.sdk.callback.DeviceInfoProvider;
import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.session2.ChannelSession;
import com.mi.drariro.sdk.session2.PushConfig;
import com.mi.drariro.sdk.session2.RequestConfig;
import com.mi.drariro.sdk.session2.UserSession;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A client's accounts and device facts. Requests go out under the user's account once it holds a
 * b2 token (it is logged in), otherwise under the anonymous channel's. Both accounts are read from
 * the client's cache on first use.
 */
public class ClientDataHelper {
    public final DrariRoOptions options;
    public final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Stays null until refreshDeviceInfo runs with a provider.
     */
    public volatile String deviceInfo;
    private final DeviceInfoProvider provider;
    private UserSession user;
    private ChannelSession channel;

    public ClientDataHelper(DrariRoOptions options, DeviceInfoProvider provider) {
        this.options = options;
        this.provider = provider;
    }

    public void refreshDeviceInfo() {
        if (provider != null) {
            // Java concatenation writes a null value as "null".
            deviceInfo = "imei=" + provider.getIMEI() + ";oaid=" + provider.getOAID() + ";gaid=" + provider.getGAID();
        }
    }

    /**
     * Synchronized so that only one UserSession is made and cached.
     */
    public synchronized UserSession getAccountInfo() {
        if (user == null) {
            user = new UserSession(options.getAppId(), options.getId());
        }
        return user;
    }

    public synchronized ChannelSession getChannel() {
        if (channel == null) {
            channel = new ChannelSession(options.getAppId(), options.getId());
        }
        return channel;
    }

    private RequestConfig current() {
        UserSession account = getAccountInfo();
        // A null or empty b2 token falls back to the channel account.
        return TextUtils.isEmpty(account.getB2Token()) ? getChannel() : account;
    }

    /**
     * Each request gets its own copy() of the chosen account.
     */
    public RequestConfig sendConfig() {
        return current().copy();
    }

    public RequestConfig receiveConfig() {
        return current().copy();
    }

    /**
     * Push always uses the channel session, even when the user is logged in.
     */
    public PushConfig pushConfig() {
        return getChannel();
    }

    public Account getAccount() {
        // The account is chosen once, here, so a later login does not change it.
        return new Account(current());
    }

    /** The account that a call goes out under. */
    public static final class Account {
        private final RequestConfig config;

        Account(RequestConfig config) {
            this.config = config;
        }

        /** A copy, so that a call keeps the keys it started with. */
        public RequestConfig getRequestConfig() {
            return config.copy();
        }
    }
}
