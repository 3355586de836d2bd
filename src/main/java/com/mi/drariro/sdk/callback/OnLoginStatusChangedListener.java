package com.mi.drariro.sdk.callback;

import com.mi.drariro.sdk.data.LoginStatus;

/**
 * 监听登录状态
 * 
 * Interface of listening the login status
 * 
 */
public interface OnLoginStatusChangedListener
{
    /**
     * 登陆状态更新
     * 
     * Called when the login status changed
     * 
     * @param loginStatus login status. ref. {@link LoginStatus}
     */
    void onLoginStatusChanged(LoginStatus loginStatus);
}
