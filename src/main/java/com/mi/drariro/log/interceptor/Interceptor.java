package com.mi.drariro.log.interceptor;

/**
 * 日志打印前拦截
 * <p>
 * {@link com.mi.drariro.log.logger.Logger}
 */
public interface Interceptor {
    /**
     * 日志拦截
     *
     * @param priority   优先级
     * @param sourcePid  进程id
     * @param threadName 线程名
     * @param tag        标签
     * @param message    日志消息
     * @return logMessage 返回null则不打印此次日志
     */
    String intercept(int priority, int sourcePid, String threadName, String tag, String message);
}
