/*
 * Checked CoreException subtype, raised with HEARTBEAT_ERROR by DefaultHeartbeatStrategy when
 * heartbeats fail.
 */
package com.mi.drariro.core.exception;

/**
 * 心跳异常
 * <p>
 *
 */
public class HeartbeatException extends CoreException {

    public HeartbeatException(int code, String msg) {
        super(code, msg);
    }
}
