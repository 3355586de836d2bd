/*
 * Base for short-connection keep-alive timers. It stores the id and the keep-alive span and
 * reports expiry to an optional listener as a ConnectionClosedByShortException with
 * CONNECTION_CLOSED_BY_SHORT.
 */
package com.mi.drariro.core.heartbeat;

import com.mi.drariro.core.exception.ConnectionClosedByShortException;
import com.mi.drariro.core.exception.ErrorCode;

/**
 * short connection heartbeat strategy
 * <p>
 *
 */
public abstract class BaseShortHeartbeatStrategy implements IShortHeartbeatStrategy {
    public int shortKeepAlive;
    /**
     * This is set after construction through setHeartbeatDeadListener; until then an expiry is
     * dropped without notice.
     */
    private OnHeartbeatDeadListener mHeartbeatDeadListener;
    public int id;

    /**
     * The span is kept as given, and the subclass uses it as a delay in milliseconds.
     */
    public BaseShortHeartbeatStrategy(int id, int shortKeepAlive) {
        this.id = id;
        this.shortKeepAlive = shortKeepAlive;
    }

    public int getId() {
        return id;
    }

    public void setHeartbeatDeadListener(OnHeartbeatDeadListener heartbeatDeadListener) {
        this.mHeartbeatDeadListener = heartbeatDeadListener;
    }

    public void notifyHeartbeatDead() {
        if (mHeartbeatDeadListener != null) {
            mHeartbeatDeadListener.onHeartbeatDead(new ConnectionClosedByShortException(ErrorCode.CONNECTION_CLOSED_BY_SHORT, "short connection heartbeat timeout."));
        }
    }
}
