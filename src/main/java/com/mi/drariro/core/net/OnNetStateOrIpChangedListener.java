package com.mi.drariro.core.net;

import com.mi.drariro.core.bean.NetState;

public interface OnNetStateOrIpChangedListener {

    /**
     * 网络状态,ip地址变化后回调函数
     * @param state 当前网络状态
     * @param localIpAddress 内网地址
     * @param localIpAddressChanged 内网地址是否有变化
     */
    void onNetStateOrIpChanged(NetState state, String localIpAddress, boolean localIpAddressChanged);
}
