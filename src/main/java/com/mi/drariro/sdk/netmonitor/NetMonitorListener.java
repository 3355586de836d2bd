package com.mi.drariro.sdk.netmonitor;

import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.exception.CallTimeoutException;
import com.mi.drariro.core.connection.RealLinkCall;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.log.DrariRoLog;

/**
 * Counts timeouts across calls to start or stop the network performance monitor.
 */
public class NetMonitorListener extends LinkEventListener {

    public final NetMonitorFactory factory;

    public NetMonitorListener(int linkId, NetMonitorFactory factory) {
        this.factory = factory;
    }

    @Override
    public  void callEnd(LinkCall call, Response response) {

        super.callEnd(call, response);

        if (factory.monitor == null || factory.disabled) {
            return;
        }

        factory.monitor.resetTimer();

        // Successful calls are counted apart from timeouts; after 10 of them counters reset and
        // monitoring stops.
        int successes = factory.successCount.incrementAndGet();
        if (successes >= 10) {
            factory.timeoutCount.getAndSet(0);
            factory.successCount.getAndSet(0);
            factory.monitor.stopMonitor();
        }
    }

    @Override
    public void callFailed(LinkCall call, CoreException e) {

        super.callFailed(call, e);

        if (factory.monitor == null || factory.disabled) {
            return;
        }

        if (e instanceof CallTimeoutException) {

            factory.monitor.resetTimer();

            // Two timeouts (count reaching 2) reset the counters and start monitoring the current
            // server IP; a single timeout resets the success count.
            int timeouts = factory.timeoutCount.incrementAndGet();
            if (timeouts >= 2) {
                factory.timeoutCount.getAndSet(0);
                factory.successCount.getAndSet(0);

                DrariRoLog.get(factory.linkId).d("NetMonitorEventFactory",
                        "callFail...start net monitor.");
                // The server the timed-out calls went to is the one to watch.
                if (call instanceof RealLinkCall) {
                    factory.serverIp = ((RealLinkCall) call).client().getConnectedIp();
                }
                factory.monitor.startMonitor(factory.linkId, factory.serverIp, true);
            } else {
                factory.successCount.getAndSet(0);
            }
        }
    }
}
