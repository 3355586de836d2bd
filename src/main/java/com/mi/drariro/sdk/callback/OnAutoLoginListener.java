package com.mi.drariro.sdk.callback;

/**
 * Interface of listening the auto login done, called after user logined successfully or login failed.
 * 
 */
public interface OnAutoLoginListener
{
    /**
     * 当登陆尝试完毕后，包括登陆成功或失败，会回调到这里
     * 
     * Called after user logined successfully or login failed.
     *
     */
    public void onAutoLogin();
}
