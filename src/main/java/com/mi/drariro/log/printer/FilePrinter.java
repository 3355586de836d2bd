/*
 * Writes each entry into a numbered log file through a memory-mapped buffer. The file's first 4
 * bytes hold an int count of the data bytes after them, and mDataEnd is the offset of the next
 * write, that count plus 4. The first print opens the current file, skipping ones already at
 * mMaxSize, maps it, reads the header, deletes expired logs and writes a marker line. When an
 * entry would push a file past a positive mMaxSize, the next number is opened and the marker
 * follows the entry. The mapping is widened through Utils.alignLength whenever a write needs more
 * room.
 */
package com.mi.drariro.log.printer;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 日志文件打印    已废弃
 */
@Deprecated
public class FilePrinter implements Printer {

    /**
     * Mapped view of the current file; it is replaced on every reopen or growth, so it is always
     * read through the field.
     */
    private volatile MappedByteBuffer mBuffer;
    private volatile FileChannel mFileChannel;
    private volatile boolean mIsInit = false;
    private volatile SimpleDateFormat mTimestampFormat;
    private volatile SimpleDateFormat mDayFormat;
    /**
     * Number of the current file inside the day directory; it only grows.
     */
    private final AtomicInteger mCurrentIndexAtomic = new AtomicInteger(0);
    private final String mFilePath;
    private final int mMaxSize;
    private final FileEncoder mEncoder;
    private final int mMaxKeepDays;
    private final String mFileNamePrefix;
    private static final String FILE_NAME_PREFIX = "drariro_log_";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Offset one past the last written byte, header included; the buffer position is set to it
     * before each put.
     */
    private int mDataEnd = 0;

    private static final String CHAR_SEPARATOR = "--------------------";

    static public class Builder {
        private final String filePath;
        private String fileNamePrefix;
        private int maxKeepDays;
        private int maxSize;
        private FileEncoder encoder;

        public Builder(String filePath) {
            this.filePath = filePath;
        }

        public FilePrinter build() {
            return new FilePrinter(this);
        }

        public Builder setEncoder(FileEncoder encoder) {
            this.encoder = encoder;
            return this;
        }

        public Builder setFileNamePrefix(String fileNamePrefix) {
            this.fileNamePrefix = fileNamePrefix;
            return this;
        }

        public Builder setMaxKeepDays(int maxKeepDays) {
            this.maxKeepDays = maxKeepDays;
            return this;
        }

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }
    }

    private FilePrinter(Builder builder) {
        mFilePath = builder.filePath;
        mMaxSize = builder.maxSize;
        mEncoder = builder.encoder;
        mMaxKeepDays = builder.maxKeepDays;
        if (TextUtils.isEmpty(builder.fileNamePrefix)) {
            mFileNamePrefix = FILE_NAME_PREFIX;
        } else {
            mFileNamePrefix = builder.fileNamePrefix;
        }
    }

    /**
     * 确保buffer已设置为指定大小(在pos=0时)
     *
     * @param needWriteLength 需要写入的长度
     */
    private void checkBufferSize(int needWriteLength) {
        if (null == mBuffer) {
            return;
        }
        // A new mapping starts at position 0, so callers follow with bufferPositionTo. force
        // writes pending changes out before the old mapping is released.
        if (needWriteLength > mBuffer.capacity()) {
            mBuffer.force();
            // 手动回收MappedByteBuffer资源
            Utils.closeBuffer(mBuffer);

            long size = Utils.alignLength(needWriteLength);
            try {
                mBuffer = mFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean checkInitFile() {
        // Returns true only on the call that runs init, so print writes the marker once at start.
        if (!mIsInit) {
            init();
            mIsInit = true;
            // 只在首次初始化时返回true
            return true;
        }
        return false;
    }

    private File createFileByNumber(final Date now, int mCurrentIndex) {
        String dayStr = getDayFormat().format(now);
        return new File(mFilePath + dayStr, mFileNamePrefix + mCurrentIndex + ".log");
    }

    private void bufferPositionTo(int position) {
        if (null == mBuffer) {
            return;
        }
        // The position must be below capacity; otherwise it is left where it is.
        if (mBuffer.capacity() > position) {
            // 这里需要更新position到末尾
            ((Buffer) mBuffer).position(position);
        }
    }

    private void ensureInitSize(int allNeedWriteDataSize) {
        checkBufferSize(allNeedWriteDataSize);
        mDataEnd = allNeedWriteDataSize;
        bufferPositionTo(mDataEnd);
    }

    /**
     * Returns true when the entry would exceed a positive mMaxSize and a new file was opened
     * instead; the entry is then written into that new file.
     */
    private boolean ensureSize(int needWriteDataSize) {
        // Example: mDataEnd 104, 50 new bytes and mMaxSize 120: 154 > 120, so the next file is
        // opened and mDataEnd becomes its header count plus 4 before the capacity check. With
        // mMaxSize 0 or 200, the buffer is only widened if needed and positioned at 104.
        int allNeedWriteDataSize = mDataEnd + needWriteDataSize;
        if (mMaxSize > 0 && allNeedWriteDataSize > mMaxSize) {
            Utils.closeBuffer(mBuffer);
            mCurrentIndexAtomic.incrementAndGet();
            try {
                initFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            checkBufferSize(mDataEnd + needWriteDataSize);
            bufferPositionTo(mDataEnd);
            return true;
        } else {
            checkBufferSize(allNeedWriteDataSize);
            bufferPositionTo(mDataEnd);
        }
        return false;
    }

    private synchronized SimpleDateFormat getDayFormat() {
        if (mDayFormat == null) {
            mDayFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
        }
        return mDayFormat;
    }

    private synchronized SimpleDateFormat getTimestampFormat() {
        if (mTimestampFormat == null) {
            mTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.getDefault());
        }
        return mTimestampFormat;
    }

    /**
     * Recurses past files already at mMaxSize; mMaxSize 0 or less sets no limit.
     */
    private File getValidFile() {
        // Example: mMaxSize 1000 and file 0 already 1000 bytes long: the index becomes 1 and file
        // 1 is checked the same way.
        final Date now = new Date();
        File file = createFileByNumber(now, mCurrentIndexAtomic.get());
        if (!Utils.createOrExistsFile(file)) {
            return null;
        }
        if (mMaxSize > 0 && file.length() >= mMaxSize) {
            mCurrentIndexAtomic.incrementAndGet();
            return getValidFile();
        }
        return file;
    }

    private synchronized void init() {
        mCurrentIndexAtomic.getAndAdd(0);
        try {
            initFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 删除超过保存天数的日志
        try {
            Utils.deleteByDate(mFilePath, mMaxKeepDays);
        } catch (Exception e) {
        }
    }

    private synchronized void initFile() throws IOException {
        File log = getValidFile();
        if (null == log) {
            return;
        }
        // The old mapping and channel are released only after a usable file is found; if none is,
        // the previous ones stay.
        Utils.closeBuffer(mBuffer);
        // Closing the channel also closes the file of the previous mapping.
        if (mFileChannel != null) {
            mFileChannel.close();
        }

        RandomAccessFile f = new RandomAccessFile(log, "rw");
        mFileChannel = f.getChannel();
        // Maps the whole file length as rounded by alignLength. The relative getInt below then
        // reads the header at offset 0; for example, a header of 100 gives dataEnd 104, the next
        // write offset.
        long size = Utils.alignLength(f.length());
        mBuffer = mFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);

        if (null != mBuffer) {
            int dataEnd = mBuffer.getInt() + 4;
            ensureInitSize(dataEnd);
        }
    }

    private synchronized void writeInitLog() {
        writeLog(
                -1,
                android.os.Process.myPid(),
                Thread.currentThread().getName(),
                "FilePrinter",
                CHAR_SEPARATOR + " FilePrinter init file or reopen file " + CHAR_SEPARATOR);
    }

    /**
     * Synchronized so the header update and buffer put for one entry are not interleaved with
     * another writer.
     */
    private synchronized boolean writeLog(int priority, int sourcePid, String threadName, String tag, String message) {
        final Date now = new Date();
        String nowTime = getTimestampFormat().format(now);

        final StringBuilder logBuilder = new StringBuilder()
                .append(LINE_SEPARATOR)
                .append(nowTime)
                .append("pid_").append(sourcePid).append("/").append(threadName)
                .append(" ").append(getLogType(priority)).append("/").append(tag)
                .append(": ").append(message);

        final byte[] data;
        if (mEncoder != null) {
            data = mEncoder.encode(logBuilder.toString());
        } else {
            data = logBuilder.toString().getBytes(StandardCharsets.UTF_8);
        }

        if (data != null) {
            // 确保buffer可以完全写入这一条数据
            boolean newFile = ensureSize(data.length);
            if (mBuffer != null) {
                // The absolute get and put at 0 leave the position at mDataEnd, where the relative
                // put then appends.
                int dataSize = mBuffer.getInt(0);
                dataSize += data.length;

                // 设置数据当前的大小
                mBuffer.putInt(0, dataSize);
                //   将新打印的 data数据写入buffer缓冲区中
                mBuffer.put(data);
            }
            mDataEnd += data.length;

            return newFile;
        }

        return false;
    }

    public String getFilePath() {
        return null == mFilePath ? "" : mFilePath;
    }

    @Override
    public void print(int priority, int sourcePid, String threadName, String tag, String message) {
        if (checkInitFile()) {
            writeInitLog();
        }

        // After a rotation the entry is already in the new file, so the marker line lands right
        // after it.
        boolean newFile = writeLog(priority, sourcePid, threadName, tag, message);
        if (newFile) {
            writeInitLog();
        }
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
            // Any other priority, including ASSERT and the marker's -1, becomes A.
            default:
                priority = "A";
                break;
        }
        return priority;
    }
}
