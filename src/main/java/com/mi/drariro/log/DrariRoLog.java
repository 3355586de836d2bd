/*
 * Static entry point for logging: every level method forwards to one shared DrariRoLogger, so all
 * static calls share its printers, interceptors and worker thread. A separate concurrent map holds
 * other Logger objects under integer codes for get; the level methods never read it.
 */
package com.mi.drariro.log;

import com.mi.drariro.log.logger.Logger;
import com.mi.drariro.log.logger.DrariRoLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局日志 提供静态方法打印日志
 */
public final class DrariRoLog {
    private static final DrariRoLogger sLogger = new DrariRoLogger();
    private static final Map<Integer, Logger> LOGGER_MAP = new ConcurrentHashMap<>();

    public static void d(String tag, String message, Object... args) {
        sLogger.d(tag, message, args);
    }

    public static DrariRoLogger defaultLogger() {
        return sLogger;
    }

    public static void e(String tag, String message, Object... args) {
        sLogger.e(tag, message, args);
    }

    /**
     * A null or unregistered code falls back to the shared default, so the result is never null.
     */
    public static Logger get(Integer code) {
        if (code == null) {
            return sLogger;
        }
        Logger logger = LOGGER_MAP.get(code);
        return null == logger ? sLogger : logger;
    }

    public static void i(String tag, String message, Object... args) {
        sLogger.i(tag, message, args);
    }

    /**
     * A null code or logger is ignored; putting the same code again replaces the earlier logger.
     */
    public static void put(Integer code, Logger logger) {
        if (code != null && logger != null) {
            LOGGER_MAP.put(code, logger);
        }
    }

    public static void v(String tag, String message, Object... args) {
        sLogger.v(tag, message, args);
    }

    public static void w(String tag, String message, Object... args) {
        sLogger.w(tag, message, args);
    }

    public static void wtf(String tag, String message, Object... args) {
        sLogger.wtf(tag, message, args);
    }

    /**
     * When the third argument's static type is a Throwable, Java picks this overload as more
     * specific than the plain varargs one, so the stack trace is appended instead of being used as
     * a format argument.
     */
    public static void d(String tag, String message, Throwable throwable, Object... args) {
        sLogger.d(tag, message, throwable, args);
    }

    public static void e(String tag, String message, Throwable throwable, Object... args) {
        sLogger.e(tag, message, throwable, args);
    }

    public static void i(String tag, String message, Throwable throwable, Object... args) {
        sLogger.i(tag, message, throwable, args);
    }

    public static void v(String tag, String message, Throwable throwable, Object... args) {
        sLogger.v(tag, message, throwable, args);
    }

    public static void w(String tag, String message, Throwable throwable, Object... args) {
        sLogger.w(tag, message, throwable, args);
    }

    public static void wtf(String tag, String message, Throwable throwable, Object... args) {
        sLogger.wtf(tag, message, throwable, args);
    }
}
