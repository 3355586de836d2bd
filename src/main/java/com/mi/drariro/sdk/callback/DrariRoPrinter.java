package com.mi.drariro.sdk.callback;

/**
 * Receives every log line the SDK prints, so an implementation decides where logs go; tag is an
 * int here, not a string.
 */
public interface DrariRoPrinter
{
    /**
     * 实现该接口，出现打印日志的地方自己处理该日志
     * 
     * When DrariRo print the logs, it will call the interface function to print the logs, implement the function to process the logs.
     */
    void print(int priority, int tag, String format, String file, String line);
}
