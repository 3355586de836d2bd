/*
 * Base for file printers. print builds one text line per entry, with a leading line separator,
 * timestamp, pid and thread, a one-letter level and the tag. It encodes the line with the
 * FileEncoder or as UTF-8 and hands the bytes to the subclass's onWrite. Subclasses call
 * createLogFile to get the file to write; it lives in a directory named mFilePath plus the day and
 * is numbered per day, and decrementFileIndex steps the counter back so the same file is picked
 * again. A day change seen in createFileByDate deletes logs older than mMaxKeepDays and restarts
 * numbering at 0.
 */
package com.mi.drariro.log.printer;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 抽象文件打印的基类   主要提供了一系列校验 文件写入等基础能力
 */
public abstract class BaseFilePrinter implements Printer {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static final String CHAR_SEPARATOR = "--------------------";
    public static final String FILE_NAME_PREFIX = "drariro_log_";
    public static final String FILE_SUFFIX = ".log";
    public final static int DEFAULT_MAX_LOG_FILE_COUNT = 50;
    private final int mMaxLogFileCount;
    private final String mFilePath;
    private final int mMaxSize;
    private final FileEncoder mEncoder;

    private final String mFileNamePrefix;
    private final SimpleDateFormat mDayFormat;
    private final SimpleDateFormat mTimestampFormat;
    /**
     * The number the next createFileByDate call will use; each call consumes one, whether or not a
     * file results.
     */
    private final AtomicInteger mCurrentFileIndex = new AtomicInteger(0);
    /**
     * Day of year of the last check, compared with today to detect a new day.
     */
    private final AtomicInteger mCurrentDay = new AtomicInteger(0);
    private final int mMaxKeepDays;

    /**
     * T is the concrete builder type, so setters return it and chaining keeps subclass-only
     * setters available.
     */
    static public abstract class Builder<T extends Builder<?>> {
        private final String filePath;
        private String fileNamePrefix;
        private int maxKeepDays;
        private int maxSize;
        private int maxLogFileCount;
        private FileEncoder encoder;

        public Builder(String filePath) {
            this.filePath = filePath;
        }

        public abstract BaseFilePrinter build();

        @SuppressWarnings("unchecked")
        public T setEncoder(FileEncoder encoder) {
            this.encoder = encoder;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setFileNamePrefix(String fileNamePrefix) {
            this.fileNamePrefix = fileNamePrefix;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setMaxKeepDays(int maxKeepDays) {
            this.maxKeepDays = maxKeepDays;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setMaxLogFileCount(int maxLogFileCount) {
            this.maxLogFileCount = maxLogFileCount;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return (T) this;
        }
    }

    /**
     * 创建日志文件   根据日志文件数量创建还是根据文件大小创建
     *
     * @param dataSize 数据
     * @return 文件路径
     */
    public File createLogFile(int dataSize) {
        // Keeps opening the next numbered file while the current one is missing or would reach
        // mMaxSize with dataSize more bytes. Example: mMaxSize 1000, file 0 holds 900 bytes and
        // dataSize is 200: 1100 >= 1000, so file 1 is tried. At mMaxLogFileCount the loop stops
        // and returns the last result, which may be null or full.
        File logFile = createFileByDate();
        while (logFile == null || logFile.length() + dataSize >= mMaxSize) {
            if (mCurrentFileIndex.get() >= mMaxLogFileCount) {
                break;
            }
            logFile = createFileByDate();
        }
        return logFile;
    }

    /**
     * 递减当前日志文件序号
     */
    public void decrementFileIndex() {
        // The guard keeps the index from going below 0. After createLogFile returns file n the
        // index is n + 1, so one decrement makes the next call reopen file n.
        if (mCurrentFileIndex.get() > 0) {
            mCurrentFileIndex.decrementAndGet();
        }
    }

    /**
     * 日志文件存放的路径
     *
     * @return 路径
     */
    public String getFilePath() {
        return null == mFilePath ? "" : mFilePath;
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    @Override
    public void print(int priority, int sourcePid, String threadName, String tag, String message) {
        final Date now = new Date();
        String nowTime = mTimestampFormat.format(now);
        // Example line: a line separator, then a timestamp in the form yyyy-MM-dd HH:mm:ss.SSS
        // plus a space, then pid_123/main D/DrariRoLog_tag: text.
        final StringBuilder map = new StringBuilder()
                .append(LINE_SEPARATOR)
                .append(nowTime)
                .append("pid_").append(sourcePid).append("/").append(threadName).append(" ")
                .append(getLogType(priority)).append("/").append(tag).append(": ").append(message);

        byte[] data;
        if (mEncoder != null) {
            data = mEncoder.encode(map.toString());
        } else {
            data = map.toString().getBytes(StandardCharsets.UTF_8);
        }
        // Null or empty encoder output is dropped without calling onWrite.
        if (null != data && data.length > 0) {
            onWrite(data);
        }
    }

    public BaseFilePrinter(Builder<?> builder) {
        mFilePath = builder.filePath;
        if (TextUtils.isEmpty(builder.fileNamePrefix)) {
            mFileNamePrefix = FILE_NAME_PREFIX;
        } else {
            mFileNamePrefix = builder.fileNamePrefix;
        }
        mMaxSize = builder.maxSize;
        mEncoder = builder.encoder;
        mMaxKeepDays = builder.maxKeepDays;
        // A zero or negative count falls back to 50 files per day.
        if (builder.maxLogFileCount <= 0) {
            mMaxLogFileCount = DEFAULT_MAX_LOG_FILE_COUNT;
        } else {
            mMaxLogFileCount = builder.maxLogFileCount;
        }
        mDayFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
        mTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.getDefault());
        // Starting at today means the first createFileByDate does not run the old-log cleanup.
        mCurrentDay.getAndSet(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
    }

    /**
     * 真实写入的接口   文件打印   和 mmap 打印的实现有区别
     *
     * @param content 数据
     */
    public abstract void onWrite(byte[] content);

    private File createFileByDate() {
        final Date now = new Date();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // 说明需要更新天数
        if (today != mCurrentDay.get()) {
            // 先删除以前的日志
            try {
                // Cleanup failures are swallowed so a new day still gets its file.
                Utils.deleteByDate(mFilePath, mMaxKeepDays);
            } catch (Throwable e) {
            }
            mCurrentDay.getAndSet(today);
            // 新的一天，重置当前序号
            mCurrentFileIndex.getAndSet(0);
        }

        int fileNumber = mCurrentFileIndex.getAndIncrement();
        if (fileNumber >= mMaxLogFileCount) {
            return null;
        }

        // 这里使用这个类会不会存在线程安全问题  因为只有一个线程调用  所以问题不大
        String dayStr = mDayFormat.format(now);
        // mFilePath is joined to the day string without a separator, so it must end with one for
        // the day to become a subdirectory.
        File file = new File(mFilePath + dayStr, mFileNamePrefix + fileNumber + FILE_SUFFIX);
        // 校验是否存在此文件
        if (Utils.createOrExistsFile(file)) {
            return file;
        }
        return null;
    }

    private String getLogType(int passedPriority) {
        String priority;
        switch (passedPriority) {
            case Log.ERROR:
                priority = "E";
                break;
            case Log.WARN:
                priority = "W";
                break;
            case Log.INFO:
                priority = "I";
                break;
            case Log.DEBUG:
                priority = "D";
                break;
            case Log.VERBOSE:
                priority = "V";
                break;
            // Any other priority, including ASSERT, maps to A.
            default:
                priority = "A";
                break;
        }
        return priority;
    }
}
