package com.mi.drariro.sdk.channel;

import com.mi.drariro.log.printer.Printer;
import com.mi.drariro.sdk.callback.DrariRoPrinter;

/**
 * Hands the log to the app's own printer, when it gave one: the level, the process, the line,
 * the tag and the thread.
 */
public class CallbackLogPrinter implements Printer {
    private final DrariRoPrinter printer;

    public CallbackLogPrinter(DrariRoPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void print(int logLevel, int sourcePid, String threadName, String tag, String formatLogMsg) {
        // Without an app printer, the line is dropped.
        if (printer != null) {
            // Arguments go in DrariRoPrinter's order.
            printer.print(logLevel, sourcePid, formatLogMsg, tag, threadName);
        }
    }
}
