package com.mi.drariro.log.logger;

/**
 * Logging contract: tag, message and optional format args. Implementations may format and deliver
 * asynchronously.
 */
public interface Logger {

    /**
     * 打印日志
     *
     * @param tag     标签
     * @param message 日志内容
     * @param args    用于和 %s %d %f 等占位符匹配
     */
    void d(String tag, String message, Object... args);

    void e(String tag, String message, Object... args);

    void i(String tag, String message, Object... args);

    void v(String tag, String message, Object... args);

    void w(String tag, String message, Object... args);

    /**
     * Assert level. The default implementation maps this to Log.ASSERT.
     */
    void wtf(String tag, String message, Object... args);

    /**
     * 打印日志   可以传输一个异常，自动把堆栈信息拼接到日志内容中
     *
     * @param tag       标签
     * @param message   日志内容
     * @param throwable 异常
     * @param args      用于和 %s %d %f 等占位符匹配
     */
    void d(String tag, String message, Throwable throwable, Object... args);

    void e(String tag, String message, Throwable throwable, Object... args);

    void i(String tag, String message, Throwable throwable, Object... args);

    void v(String tag, String message, Throwable throwable, Object... args);

    void w(String tag, String message, Throwable throwable, Object... args);

    /**
     * When message is empty, implementations may log only the stack trace of the throwable.
     */
    void wtf(String tag, String message, Throwable throwable, Object... args);
}
