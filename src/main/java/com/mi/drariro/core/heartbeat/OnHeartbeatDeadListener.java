package com.mi.drariro.core.heartbeat;

import com.mi.drariro.core.exception.CoreException;

/**
 * 心跳失效监听
 */
public interface OnHeartbeatDeadListener {
    /**
     * 心跳异常通知
     *
     * @param ex 错误异常
     */
    void onHeartbeatDead(final CoreException ex);
}
