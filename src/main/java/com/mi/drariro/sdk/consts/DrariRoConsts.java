/*
 * Defines shared int codes as interface constants: transport protocol, kind of server address,
 * link mode, connection state and result codes. Zero is reused across groups (no protocol, backup
 * list, long connection, success), so a raw int only has meaning next to the group it came from.
 * Result codes split into negative values for local failures and positive values that the comments
 * tie to server-side conditions.
 */
package com.mi.drariro.sdk.consts;

/**
 * milink常量类
 *
 * @hide
 */
public interface DrariRoConsts {
    // 协议
    public static final int PROTOCOL_NONE = 0;
    public static final int PROTOCOL_TCP = 1;
    // 服务IP、域名类型
    public static final int SERVER_TYPE_BACKUP = 0; // ip，备份列表
    public static final int SERVER_TYPE_RECENTLY = 1; // 最近一次通信成功的ip
    public static final int SERVER_TYPE_DOMAIN = 2; // 域名
    // 连接方式
    public static final int LINK_MODE_LONG_CONNECTION = 0; // 长连接
    public static final int LINK_MODE_SHORT_CONNECTION = 1; // 短连接
    // 连接状态
    public static final int CONNECTED_REAL_NAME = 1; // 连接链路
    /**
     * Connection states start at 1; no constant in this group takes 0.
     */
    public static final int CONNECTED_CHANNEL = 2; // 连接通道

    /**
     * 错误码
     */
    public static final int CODE_SUCCESS = 0;
    /**
     * Local failures run from -999 for unknown down through a contiguous series from -1000 to
     * -1024, each value naming one distinct cause; the lowest value in use is -1024.
     */
    public static final int CODE_UNKNOWN = -999; // 未知
    public static final int CODE_NONE_NETWORK = -1000; // 无网络
    public static final int CODE_READ_ERROR = -1001; // 读错误
    public static final int CODE_WRITE_ERROR = -1002; // 写错误
    public static final int CODE_CONNECT_ERROR = -1003; // 连接错误
    public static final int CODE_CONNECT_TIMEOUT = -1004; // 连接超时
    public static final int CODE_READ_TIMEOUT = -1005; // 读超时
    public static final int CODE_WRITE_TIMEOUT = -1006; // 写超时
    public static final int CODE_ILLEGAL_PARAMS = -1007; // 非法参数
    public static final int CODE_CONNECT_INTERRUPTED = -1008; // 连接中断
    public static final int CODE_INTERCEPTOR_ERROR = -1009; // 拦截器错误
    public static final int CODE_CONNECTION_CLOSED = -1010; // 连接关闭
    public static final int CODE_CONNECTION_CLOSED_BY_MANUAL = -1011; // 连接关闭:手动调用
    public static final int CODE_CONNECTION_CLOSED_BY_NET_CHANGED = -1012; // 连接关闭:网络切换
    public static final int CODE_CONNECTION_CLOSED_BY_NET = -1013; // 连接关闭:无网络
    public static final int CODE_CONNECTION_CLOSED_BY_SHORT = -1014; // 连接关闭:通道切换到短连接
    public static final int CODE_HEARTBEAT_ERROR = -1015; // 心跳错误
    public static final int CODE_CALL_CANCELED = -1016; // 请求被取消
    public static final int CODE_CHANNEL_DEAD = -1017; // 通道不可用
    public static final int CODE_EMPTY = -1018; // 返回数据为空
    public static final int CODE_FAST_LOGIN_ERROR = -1019; // 快速登陆出错
    public static final int CODE_RESPONSE_ERROR = -1020; // 响应错误
    public static final int CODE_PARSE_ERROR = -1021; // 解析错误
    public static final int CODE_ALREADY_EXECUTED = -1022; // 请求已经执行
    public static final int CODE_CONNECT_FAILED = -1023; // 连接失败
    public static final int CODE_LOGIN_FAILED = -1024; // 登录失败

    /**
     * Server-related codes are positive and neither sorted nor contiguous here (101 comes before
     * 100, and 118 after 129), so scan the whole block for clashes before adding one.
     */
    public static final int CODE_B2_TOKEN_EXPIRED = 101;
    public static final int CODE_SERVICE_TOKEN_EXPIRED = 100; // Service-Token过期
    public static final int CODE_KICKED_BY_SERVER = 102; // 账号被服务器踢了
    public static final int CODE_SERVER_SPECIAL_LINE_BROKEN = 110; // 专线中断
    public static final int CODE_SERVER_SPECIAL_LINE_BROKEN_URGENT = 119; // 专线紧急中断
    public static final int CODE_SERVER_UPDATE_CHANNEL_PUBLIC_KEY = 129; // 服务器端更新了通道公钥
    public static final int CODE_SERVER_DELETE_CHANNEL_PUBLIC_KEY = 223; // 服务器端删除了通道公钥
    public static final int CODE_ACC_NEED_RETRY = 118; // 服务器告知需要重试
    /**
     * Positive 109, separate from the negative connect, read and write timeout codes, so a check
     * against one of them does not match the others.
     */
    public static final int CODE_TIMEOUT = 109;
    public static final int CODE_SERVER_INTERNAL_ERROR = 213; // 服务器内部错误
}
