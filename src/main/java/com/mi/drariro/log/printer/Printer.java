package com.mi.drariro.log.printer;

/**
 * 日志输出器   自定义实现日志的输出
 */
public interface Printer {
    /**
     * 打印日志
     *
     * @param logLevel     日志级别
     * @param sourcePid    进程ID
     * @param threadName   线程名
     * @param tag          标签
     * @param formatLogMsg 格式化过的文本
     */
    void print(int logLevel,
               int sourcePid,
               String threadName,
               String tag,
               String formatLogMsg);
}
