package com.mi.drariro.sdk.callback;

import com.mi.drariro.sdk.data.LoginStatus;

/**
 * Older form of OnLoginStatusChangedListener with the same single callback; it is kept only for
 * existing callers.
 */
@Deprecated
public interface OnLoginStateChangedListener
{
    /**
     * 登陆状态更新
     * 
     * Called when the login state changed.
     * 
     * @param loginStatus 状态值，具体状态值定义在{@link LoginStatus}
     */
    void onLoginStateChanged(LoginStatus loginStatus);
}
