package com.mi.drariro.core.heartbeat;

/**
 * short heartbeat strategy interface
 * <p>
 */
public interface IShortHeartbeatStrategy extends IHeartbeatEngine {
    /**
     * reset dead timer
     */
    void resetDeadTimer();
}
