/*
 * Runs a fast login for one client off the caller's thread. Status 1 wakes every thread waiting on
 * the link's monitor and then dispatches loginResult. Status 2 reports failure, and any other
 * status does neither. After that, any pending login result is dispatched and then cleared.
 */
package com.mi.drariro.sdk.session;

import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.channel.RealLinkClient;

public class FastLoginTask implements Runnable {

    public final RealDrariRoClient link;

    public final RealLinkClient task;

    public FastLoginTask(RealDrariRoClient link, RealLinkClient task) {
        this.link = link;
        this.task = task;
    }

    @Override
    public void run() {
        int status = RealDrariRoClient.fastLogin(link, task);
        if (status == 1) {
            synchronized (link) {
                DrariRoLog.get(link.options.getId()).d("RealLink", "fastLoginAsync lock start.");
                // notifyAll needs the link's monitor, so the lock is held. Waiters wake before the
                // result is dispatched.
                link.notifyAll();
                DrariRoLog.get(link.options.getId()).d("RealLink", "fastLoginAsync lock end.");
            }
            link.dispatchLoginResult(task, link.loginResult);
        } else if (status == 2) {
            link.onFastLoginFailed();
        }

        // The pending result is dispatched outside the lock. Only clearing the field is
        // synchronized on the link.
        if (link.pendingLoginResult != null) {
            link.dispatchLoginResult(task, link.pendingLoginResult);
            synchronized (link) {
                DrariRoLog.get(link.options.getId()).d("RealLink", "fastLoginAsync1 lock start.");
                link.pendingLoginResult = null;
                DrariRoLog.get(link.options.getId()).d("RealLink", "FastLoginAsync1 lock end.");
            }
        }
    }
}
