/*
 * Contract for measuring ping delay and loss rate to a host; results are read through getters or
 * pushed to registered callbacks once monitoring starts.
 */
package com.mi.drariro.sdk.performance;

public interface NetPerformanceMonitor {

    void startMonitor(int logId, String hostAddress, boolean hideIp);

    void stopMonitor();

    void resetTimer();

    float getPingDelayed();

    float getPingLoss();

    void registerMonitorCallback(Callback callback);

    void unregisterMonitorCallback(Callback callback);

    interface Callback {
        public void onPingResult(float delayed, float lossRate);
    }
}
