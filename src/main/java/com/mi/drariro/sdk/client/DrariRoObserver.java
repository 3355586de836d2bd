package com.mi.drariro.sdk.client;

import java.util.Observable;
import java.util.Observer;

/**
 * The type Mi link observer.
 * <p>
 * MiLink监听器
 */
public abstract class DrariRoObserver implements Observer {
    /**
     * Update.
     *
     * @param observable the observable
     * @param o          the o
     */
    @Override
    public void update(Observable observable, Object o) {
    }

    /**
     * On login state update.
     * <p>
     * 登录状态更改
     *
     * @param state the login state
     */
    public abstract void onLoginStateUpdate(int state);

    /**
     * On server state update.
     * <p>
     * 服务器连接状态更改
     *
     * @param state the state
     * @param oldState the old state
     */
    public abstract void onServerStateUpdate(int state, int oldState);

    /**
     * On suicide time.
     *
     * @param restTime the rest time
     */
    @Deprecated
    public void onSuicideTime(int restTime) {
    }

    /**
     * On internal error.
     *
     * @param errorCode    the error code
     * @param errorMessage the error message
     */
    @Deprecated
    public void onInternalError(int errorCode, String errorMessage) {

    }

    /**
     * On service connected.
     *
     * @param time the time
     */
    @Deprecated
    public void onServiceConnected(long time) {
    }

}
