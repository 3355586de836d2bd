/*
 * Turns log calls into printed lines on one background thread. Each level method captures the
 * caller's pid and thread name, then queues work on a single-thread executor. There the message is
 * formatted with its args and the throwable's stack trace is appended. The result then passes
 * through the interceptors in the order they were added, and long text is cut into pieces that go
 * to every printer. Printer and interceptor lists are copy-on-write: synchronized mutators build a
 * new snapshot list and publish it through a volatile field, so the log thread reads without
 * locking.
 */
package com.mi.drariro.log.logger;

import android.text.TextUtils;
import android.util.Log;

import com.mi.drariro.log.interceptor.Interceptor;
import com.mi.drariro.log.printer.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * MiLink的打印对象，提供了方便的接口可以添加打印器 {@link Printer} 和 拦截器 {@link Interceptor}
 */
public final class DrariRoLogger implements Logger {
    /**
     * Messages of at least this many chars are split by log into pieces no longer than this.
     */
    private final static int MAX_LOG_LENGTH = 4000;
    /**
     * Master lists are changed only inside synchronized methods; the volatile snapshot fields are
     * fresh copies of them.
     */
    private final List<Printer> mPrinterList = new ArrayList<>();
    /**
     * Snapshot lists are what the log thread iterates; mutators replace them under the lock with
     * new lists, so iteration needs no lock.
     */
    private volatile List<Printer> mSnapshotPrinterList = new ArrayList<>();
    private final List<Interceptor> mInterceptors = new ArrayList<>();
    private volatile List<Interceptor> mSnapshotInterceptors = new ArrayList<>();
    private static final String TAG_PREFIX = "DrariRoLog_";
    /**
     * Prepended to the tag only at print time, so interceptors see the caller's tag without it.
     */
    private final String mTagPrefix;

    public DrariRoLogger() {
        this(TAG_PREFIX);
    }

    public DrariRoLogger(String tagPrefix) {
        if (TextUtils.isEmpty(tagPrefix)) {
            mTagPrefix = TAG_PREFIX;
        } else {
            mTagPrefix = tagPrefix;
        }
    }

    private String formatMessage(String format, Object... args) {
        return String.format(format, args);
    }

    private void log(final int priority,
                     final int sourcePid,
                     final String threadName,
                     final String tag,
                     final String msg) {
        final int length = msg.length();
        if (length < MAX_LOG_LENGTH) {
            print(priority, sourcePid, threadName, mTagPrefix + tag, msg);
        } else {
            // Splits at each newline and then into chunks of MAX_LOG_LENGTH within a line; start++
            // skips the newline itself. Example with 9000 chars and no newline: index becomes
            // 9000, the pieces are 0-4000, 4000-8000 and 8000-9000, then start becomes 9001 and
            // the loop ends. Two adjacent newlines give an empty piece, since the do-while prints
            // once even when start equals index.
            int start = 0;
            while (start < length) {
                int index = msg.indexOf("\n", start);
                if (index == -1) {
                    index = length;
                }
                do {
                    int end = Math.min(index, start + MAX_LOG_LENGTH);
                    String sub = msg.substring(start, end);
                    print(priority, sourcePid, threadName, mTagPrefix + tag, sub);
                    start = end;
                } while (start < index);
                start++;
            }
        }
    }

    private void prepareLog(final int priority,
                            final int sourcePid,
                            final String threadName,
                            final String tag,
                            String msg,
                            final Throwable throwable,
                            final Object... args) {
        // An empty message with a throwable logs the stack trace alone and ignores args; with
        // neither there is nothing to print.
        if (TextUtils.isEmpty(msg)) {
            if (null == throwable) {
                return;
            }
            msg = Log.getStackTraceString(throwable);
        } else {
            // Formatting runs only when args are given, so a message containing a literal % but no
            // args is printed as is.
            if (null != args && args.length > 0) {
                msg = formatMessage(msg, args);
            }

            if (throwable != null) {
                String throwableStr = Log.getStackTraceString(throwable);
                // getStackTraceString can return an empty string, so toString at least keeps the
                // exception's class and message.
                if (TextUtils.isEmpty(throwableStr)) {
                    throwableStr = throwable.toString();
                }
                msg = msg + "\n" + throwableStr;
            }
        }

        // Each interceptor receives the previous one's output. Once one returns null, later
        // interceptors are still called and get null as the message, and nothing is printed unless
        // a later one returns text.
        for (final Interceptor interceptor : mSnapshotInterceptors) {
            msg = interceptor.intercept(priority, sourcePid, threadName, tag, msg);
        }

        if (!TextUtils.isEmpty(msg)) {
            log(priority, sourcePid, threadName, tag, msg);
        }
    }

    private void prepareLogOnIO(final int priority,
                                final String tag,
                                final String message,
                                final Throwable throwable,
                                final Object... args) {
        // The pid and thread name are read here on the calling thread, because inside the executor
        // the current thread would be ml-log-thread.
        final int sourcePid = android.os.Process.myPid();
        final String threadName = Thread.currentThread().getName();
        Pool.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    prepareLog(priority, sourcePid, threadName, tag, message, throwable, args);
                } catch (Throwable t) {
                    Log.e(tag, "prepareLog error:", t);
                }
            }
        });
    }

    private void print(int priority,
                       int sourcePid,
                       String threadName,
                       String tag,
                       String msg) {
        // Reads the volatile snapshot once, so one loop sees one list even if addPrinter swaps it
        // meanwhile. Each printer's exception is caught so the others still get the line.
        final List<Printer> printers = this.mSnapshotPrinterList;
        for (Printer p : printers) {
            if (p == null) {
                continue;
            }
            try {
                p.print(priority, sourcePid, threadName, tag, msg);
            } catch (Throwable e) {
                Log.e(tag, "Logger print error:", e);
            }
        }
    }

    /**
     * 添加自定义拦截器，用于自定义拦截逻辑
     *
     * @param interceptor 打印日志时被依次执行拦截器
     */
    public synchronized void addInterceptor(Interceptor interceptor) {
        if (interceptor == null) {
            return;
        }
        // Duplicates are allowed, so the same interceptor added twice runs twice.
        this.mInterceptors.add(interceptor);
        this.mSnapshotInterceptors = new ArrayList<>(this.mInterceptors);
    }

    /**
     * 添加输出器   比如输出到文件
     *
     * @param printer 输出器
     */
    public synchronized void addPrinter(Printer printer) {
        if (printer == null) {
            return;
        }
        this.mPrinterList.add(printer);
        this.mSnapshotPrinterList = new ArrayList<>(this.mPrinterList);
    }

    @Override
    public void d(String tag, String message, Object... args) {
        prepareLogOnIO(Log.DEBUG, tag, message, null, args);
    }

    @Override
    public void e(String tag, String message, Object... args) {
        prepareLogOnIO(Log.ERROR, tag, message, null, args);
    }

    /**
     * Returns the current snapshot list; later add or remove calls replace it with a new one.
     */
    public synchronized List<Interceptor> getAllInterceptors() {
        return this.mSnapshotInterceptors;
    }

    public synchronized List<Printer> getAllPrinters() {
        return this.mSnapshotPrinterList;
    }

    @Override
    public void i(String tag, String message, Object... args) {
        prepareLogOnIO(Log.INFO, tag, message, null, args);
    }

    public synchronized void removeAllInterceptors() {
        this.mInterceptors.clear();
        this.mSnapshotInterceptors = new ArrayList<>();
    }

    public synchronized void removeAllPrinters() {
        this.mPrinterList.clear();
        this.mSnapshotPrinterList = new ArrayList<>();
    }

    public synchronized void removeInterceptor(Interceptor interceptor) {
        if (interceptor == null) {
            return;
        }
        // Removes only the first equal entry.
        this.mInterceptors.remove(interceptor);
        this.mSnapshotInterceptors = new ArrayList<>(this.mInterceptors);
    }

    public synchronized void removePrinter(Printer printer) {
        if (printer == null) {
            return;
        }
        this.mPrinterList.remove(printer);
        this.mSnapshotPrinterList = new ArrayList<>(this.mPrinterList);
    }

    @Override
    public void v(String tag, String message, Object... args) {
        prepareLogOnIO(Log.VERBOSE, tag, message, null, args);
    }

    @Override
    public void w(String tag, String message, Object... args) {
        prepareLogOnIO(Log.WARN, tag, message, null, args);
    }

    @Override
    public void wtf(String tag, String message, Object... args) {
        prepareLogOnIO(Log.ASSERT, tag, message, null, args);
    }

    @Override
    public void d(String tag, String message, Throwable throwable, Object... args) {
        prepareLogOnIO(Log.DEBUG, tag, message, throwable, args);
    }

    @Override
    public void e(String tag, String message, Throwable throwable, Object... args) {
        prepareLogOnIO(Log.ERROR, tag, message, throwable, args);
    }

    @Override
    public void i(String tag, String message, Throwable throwable, Object... args) {
        prepareLogOnIO(Log.INFO, tag, message, throwable, args);
    }

    @Override
    public void v(String tag, String message, Throwable throwable, Object... args) {
        prepareLogOnIO(Log.VERBOSE, tag, message, throwable, args);
    }

    @Override
    public void w(String tag, String message, Throwable throwable, Object... args) {
        prepareLogOnIO(Log.WARN, tag, message, throwable, args);
    }

    @Override
    public void wtf(String tag, String message, Throwable throwable, Object... args) {
        prepareLogOnIO(Log.ASSERT, tag, message, throwable, args);
    }

    /**
     * A single worker thread named ml-log-thread is shared by every DrariRoLogger. Core and max
     * size of 1 with an unbounded queue make tasks run one at a time in submission order.
     */
    public static class Pool {
        private final static Executor EXECUTOR = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "ml-log-thread");
                    }
                });
    }
}
