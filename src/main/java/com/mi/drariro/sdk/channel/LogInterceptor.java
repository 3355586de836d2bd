package com.mi.drariro.sdk.channel;

import com.mi.drariro.log.interceptor.Interceptor;

/**
 * Keeps a client's log to one line an entry: line breaks inside a message are written as the
 * text "\n", and a blank message is dropped. It is built with the seed its files are encoded
 * with, which leaves the text itself alone.
 */
public class LogInterceptor implements Interceptor {
    public LogInterceptor(byte seed) {
    }

    @Override
    public String intercept(int priority, int sourcePid, String threadName, String tag, String message) {
        // A null or whitespace-only message returns null, which drops the entry instead of writing
        // an empty line.
        if (message == null || message.trim().isEmpty()) {
            return null;
        }
        // Only "\n" is escaped, so a "\r" inside a message is written as it is.
        return message.replace("\n", "\\n");
    }
}
