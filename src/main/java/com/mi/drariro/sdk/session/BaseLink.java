/*
 * Holds the state every concrete link shares: options, interceptors, listener factories, the
 * owner, and atomic counters for retries, connect blocking and login status. Connection code
 * checks canConnect. Login status changes are reported to the owner only when the status differs
 * from the stored value.
 */
package com.mi.drariro.sdk.session;

import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.sdk.DrariRoClient2;
import com.mi.drariro.sdk.channel.RealLinkClient;
import com.mi.drariro.sdk.data.LoginStatus;
import com.mi.drariro.sdk.data.DrariRoOptions;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseLink implements LinkContract {

    public final DrariRoOptions options;

    public final List<Interceptor> interceptors;

    public final List<LinkEventListener.Factory> listenerFactories;

    public final LinkOwner owner;

    //当前连接重试次数
    public final AtomicInteger retryCount = new AtomicInteger(0);

    //是否需要暂停连接
    public final AtomicBoolean connectBlocked = new AtomicBoolean(false);

    //Link对应的登录状态，默认为未登录
    public final AtomicInteger loginStatus = new AtomicInteger(LoginStatus.UNLOGIN.getStatus());


    public BaseLink(DrariRoOptions options, List<Interceptor> interceptors, List<LinkEventListener.Factory> listenerFactories, LinkOwner owner) {
        this.options = options;
        this.interceptors = interceptors;
        this.listenerFactories = listenerFactories;
        this.owner = owner;
        retryCount.getAndSet(0);
    }

    /**
     * Returns true when not blocked. When blocked, only link mode 1 may still connect.
     */
    public boolean canConnect() {
        // link mode 1 is allowed to connect even while blocked
        return !connectBlocked.get() || options.getLinkMode() == 1;
    }

    /**
     * A null or unchanged status does nothing. A new status is first passed to the owner, which
     * must be a DrariRoClient2.ProxyClient or the cast throws, and only then stored.
     */
    public void onLoginStatusChanged(RealLinkClient link, LoginStatus status) {
        if (null == status) {
            return;
        }
        if (status.getStatus() != loginStatus.get()) {
            ((DrariRoClient2.ProxyClient) owner).onRealLinkStatusChanged(link, status);
            loginStatus.getAndSet(status.getStatus());
        }
    }
}
