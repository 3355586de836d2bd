/*
 * Sends each entry straight to logcat at its own priority; ASSERT goes through Log.wtf, and every
 * other level through Log.println with the given tag.
 */
package com.mi.drariro.log.printer;

import android.util.Log;

/**
 * 使用 LogCat 输出日志
 */
public class LogcatPrinter implements Printer {
    @Override
    public void print(int priority,
                      int sourcePid,
                      String threadName,
                      String tag,
                      String message) {
        if (priority == Log.ASSERT) {
            Log.wtf(tag, message);
        } else {
            Log.println(priority, tag, message);
        }
    }
}
