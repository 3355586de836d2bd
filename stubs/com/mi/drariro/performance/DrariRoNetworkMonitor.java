package com.mi.drariro.performance;

import com.mi.drariro.sdk.performance.NetPerformanceMonitor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the library's optional network monitor plugin, which DrariRoClient loads by this
 * name. Once started on a host, it probes it each second (InetAddress.isReachable) and tells its
 * callbacks the average delay and the share of lost probes of the last ten. It stops when told,
 * or when no call has reset its timer for a minute.
 */
public class DrariRoNetworkMonitor implements NetPerformanceMonitor {
    private static final int PROBES = 10;
    private static final long IDLE_MS = 60_000;

    private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
    private final long[] delays = new long[PROBES];
    private volatile Thread prober;
    private volatile long idleAt;
    private volatile float delayed;
    private volatile float loss;

    @Override
    public synchronized void startMonitor(int logId, final String hostAddress, boolean hideIp) {
        if (hostAddress == null || prober != null) {
            return;
        }
        resetTimer();
        prober = new Thread(() -> probe(hostAddress), "drariro-net-monitor");
        prober.start();
    }

    private void probe(String host) {
        int count = 0;
        while (Thread.currentThread() == prober && System.currentTimeMillis() < idleAt) {
            long start = System.nanoTime();
            boolean reached;
            try {
                reached = InetAddress.getByName(host).isReachable(1000);
            } catch (IOException e) {
                reached = false;
            }
            delays[count++ % PROBES] = reached ? (System.nanoTime() - start) / 1_000_000 : -1;
            int n = Math.min(count, PROBES);
            long sum = 0;
            int lost = 0;
            for (int i = 0; i < n; i++) {
                if (delays[i] < 0) {
                    lost++;
                } else {
                    sum += delays[i];
                }
            }
            delayed = lost == n ? -1 : (float) sum / (n - lost);
            loss = (float) lost / n;
            for (Callback callback : callbacks) {
                callback.onPingResult(delayed, loss);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public synchronized void stopMonitor() {
        Thread thread = prober;
        prober = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void resetTimer() {
        idleAt = System.currentTimeMillis() + IDLE_MS;
    }

    @Override
    public float getPingDelayed() {
        return delayed;
    }

    @Override
    public float getPingLoss() {
        return loss;
    }

    @Override
    public void registerMonitorCallback(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterMonitorCallback(Callback callback) {
        callbacks.remove(callback);
    }
}
