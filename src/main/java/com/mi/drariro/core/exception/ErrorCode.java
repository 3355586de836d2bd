package com.mi.drariro.core.exception;

/**
 * 错误码
 * <p>
 *
 */
public interface ErrorCode {
    /**
     * 无网络
     */
    int NONE_NETWORK = -1000;
    /**
     * 未知
     */
    int UNKNOWN = -999;
    /**
     * 读异常
     */
    int READ_ERROR = -1001;
    /**
     * 写异常
     */
    int WRITE_ERROR = -1002;
    /**
     * 连接错误
     */
    int CONNECT_ERROR = -1003;
    /**
     * 连接超时
     */
    int CONNECT_TIMEOUT = -1004;
    /**
     * 读取超时
     */
    int READ_TIMEOUT = -1005;
    /**
     * 写入超时
     */
    int WRITE_TIMEOUT = -1006;
    /**
     * 非法参数
     */
    int ILLEGAL_PARAMS = -1007;
    /**
     * 连接被中断
     */
    int CONNECT_INTERRUPTED = -1008;
    /**
     * 拦截器发现错误
     */
    int INTERCEPTOR_ERROR = -1009;
    /**
     * 连接被关闭
     */
    int CONNECTION_CLOSED = -1010;
    /**
     * 连接被手动关闭
     */
    int CONNECTION_CLOSED_BY_MANUAL = -1011;
    /**
     * 连接被网络切换所关闭
     */
    int CONNECTION_CLOSED_BY_NET_CHANGED = -1012;
    /**
     * 连接被对方关闭
     */
    int CONNECTION_CLOSED_BY_NET = -1013;
    /**
     * 短连接被关闭
     */
    int CONNECTION_CLOSED_BY_SHORT = -1014;
    /**
     * 心跳失败
     */
    int HEARTBEAT_ERROR = -1015;
    /**
     * 被取消
     */
    int CALL_CANCELED = -1016;
    /**
     * channel dead
     */
    int CHANNEL_DEAD = -1017;
    /**
     * nothing
     */
    int EMPTY = -1018;
    /**
     * fast login error
     */
    int FAST_LOGIN_ERROR = -1019;
    /**
     * response error
     */
    int RESPONSE_ERROR = -1020;
    /**
     * parse protocol error
     */
    int PARSE_ERROR = -1021;
    /**
     * already executed
     */
    int ALREADY_EXECUTED = -1022;
    /**
     * connect failed
     */
    int CONNECT_FAILED = -1023;
    /**
     * login failed
     */
    int LOGIN_FAILED = -1024;
    /**
     * interrupted error
     */
    int INTERRUPTED_ERROR = -1025;
}
