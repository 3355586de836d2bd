/*
 * Contract shared by the version-specific network helpers: two ways to read the network type, plus
 * paired register and unregister calls for the two listener kinds. The constants drive the
 * no-network polling backoff, which starts at 2 s and grows by 1 s per poll up to 60 s.
 */
package com.mi.drariro.core.net;

import com.mi.drariro.core.bean.NetState;

public interface INetHelper {

    /**
     * 初始默认轮询时间ms.
     */
    int DELAY_NETWORK_DETECT = 2 * 1000;                                       // 检测网络状态的时间间隔(毫秒)。
    int DELAY_NETWORK_DETECT_STEP = 1 * 1000;                                   // 如果没有网络的情况，网络状态检测的轮询时间每次递加的步长时间(毫秒)。
    int DELAY_NETWORK_DETECT_MAX = 60 * 1000;                                   // 如果没有网络的情况，网络状态检测的最大轮询时间(毫秒)。

    NetState getCurrentNetState();

    /**
     * @return NetState
     */
    NetState getLatestNetState();

    void registerNetStateChangedListener(OnNetStateChangedListener listener);

    void registerNetStateOrIpChangedListener(OnNetStateOrIpChangedListener listener);

    void unregisterNetStateChangedListener(OnNetStateChangedListener listener);

    void unregisterNetStateOrIpChangedListener(OnNetStateOrIpChangedListener listener);
}
