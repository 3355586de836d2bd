/*
 * Gives every call on a link its own NetMonitorListener, all of which share this one factory. The
 * listeners update its success and timeout counters, record serverIp and start or stop the shared
 * performance monitor, so the counts build up across calls rather than per call.
 */
package com.mi.drariro.sdk.netmonitor;

import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.sdk.performance.NetPerformanceMonitor;

import java.util.concurrent.atomic.AtomicInteger;

public class NetMonitorFactory implements LinkEventListener.Factory {

    public final int linkId;

    public final boolean disabled;

    public final NetPerformanceMonitor monitor;

    public final AtomicInteger successCount = new AtomicInteger(0);

    public final AtomicInteger timeoutCount = new AtomicInteger(0);

    /**
     * Listener call threads write this when a run of timeouts starts monitoring, so it is
     * volatile. It keeps the last connected IP seen and is reused if a later call cannot supply
     * one.
     */
    public volatile String serverIp;

    public NetMonitorFactory(int linkId, boolean disabled, NetPerformanceMonitor monitor) {
        this.linkId = linkId;
        this.disabled = disabled;
        this.monitor = monitor;
    }

    @Override
    public LinkEventListener create(int linkId, LinkCall call) {
        return new NetMonitorListener(linkId, this);
    }
}
