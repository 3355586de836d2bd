/*
 * Collects call-report callbacks and gives each new call a ReportMonitoringListener that reports
 * to them.
 */
package com.mi.drariro.sdk.report2;

import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.sdk.callback.OnCallReportListener;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReportListenerFactory implements LinkEventListener.Factory {

    public final CopyOnWriteArraySet<OnCallReportListener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(OnCallReportListener listener) {
        // Null listeners are dropped. The set ignores duplicates.
        if (null == listener) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public LinkEventListener create(int linkId, LinkCall call) {
        // The new listener copies this read-only view into its own HashSet. Callbacks added later
        // therefore never reach calls that already exist.
        return new ReportMonitoringListener(linkId, call, Collections.unmodifiableSet(listeners));
    }
}
