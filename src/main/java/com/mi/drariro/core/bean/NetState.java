/*
 * Lists the network types a device can be on, each carrying the label that toString returns, and
 * classifies which of them count as cellular. CELLULAR and the 2G to 5G generations count as
 * cellular; NONE, UNKNOWN, WIFI, ETHERNET and VPN do not.
 */
package com.mi.drariro.core.bean;

public enum NetState {

    /**
     * 当前没有网络.
     */
    NONE("NONE"),
    /**
     * 当前网络未知.
     */
    UNKNOWN("UNKNOWN"),
    /**
     * 2G网络.
     */
    MOBILE_2G("2G"),
    /**
     * 3G网络.
     */
    MOBILE_3G("3G"),
    /**
     * 4G网络.
     */
    MOBILE_4G("4G"),
    /**
     * 5G网络.
     */
    MOBILE_5G("5G"),
    /**
     * WIFI网络.
     */
    WIFI("WIFI"),
    /**
     * 蜂窝网络.
     */
    CELLULAR("CELLULAR"),
    /**
     * 以太网.
     */
    ETHERNET("ETHERNET"),
    /**
     * VPN.
     */
    VPN("VPN");

    /**
     * Label returned by toString, which differs from name() for the mobile generations, for
     * example MOBILE_4G prints "4G".
     */
    private final String state;

    NetState(String state) {
        this.state = state;
    }

    /**
     * 判断网络是否属于蜂窝网络.
     *
     * @param netState 当前网络类型
     * @return 是否为蜂窝网络
     */
    public static boolean isCellular(NetState netState) {
        // A null state is reported as not cellular instead of throwing.
        if (netState == null) {
            return false;
        }

        if (netState == CELLULAR) {
            return true;
        }
        if (netState == MOBILE_2G) {
            return true;
        }
        if (netState == MOBILE_3G) {
            return true;
        }
        if (netState == MOBILE_4G) {
            return true;
        }

        return netState == MOBILE_5G;
    }

    @Override
    public String toString() {
        return state;
    }
}
