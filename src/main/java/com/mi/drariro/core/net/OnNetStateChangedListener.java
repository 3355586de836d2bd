/*
 * Callback that receives the newly detected network type whenever it changes.
 */
package com.mi.drariro.core.net;

import com.mi.drariro.core.bean.NetState;

public interface OnNetStateChangedListener {
    /**
     * 网络状态变化后回调函数
     *
     * @param state 当前网络状态
     */
    void onNetStateChanged(NetState state);
}
