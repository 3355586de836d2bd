/*
 * Writes log byte arrays to a file and starts a new file once a write would reach the builder's
 * maximum size. Each onWrite runs ensureFile to pick the target file and get its length. It then
 * writes through a buffered stream that is opened and closed on every call, and adds the written
 * size to mCurrentWriteLength, the running byte count used for the size check.
 */
package com.mi.drariro.log.printer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 流输出实现：将日志字节追加写入日志文件
 */
public class StreamPrinter extends BaseFilePrinter {
    public static class Builder extends BaseFilePrinter.Builder<Builder> {

        public Builder(String fileDir) {
            super(fileDir);
        }

        @Override
        public BaseFilePrinter build() {
            // The base builder holds the settings; build only chooses this stream-based printer.
            return new StreamPrinter(this);
        }
    }

    private File mFile;

    public StreamPrinter(BaseFilePrinter.Builder<?> builder) {
        super(builder);
    }

    /**
     * Set from the file length whenever a file is opened, then grown by each write.
     */
    private final AtomicLong mCurrentWriteLength = new AtomicLong(0);

    private long ensureFile(int writeLength) {
        //当前文件不存在，则新创建
        if (mFile == null) {
            return initFileAndStream(writeLength);
        } else {
            // Starts a new file when the file is gone or this write would reach the limit. With a
            // limit of 1024, 1000 bytes written and a 24-byte write, 1000 + 24 >= 1024, so a new
            // file is created.
            if (!mFile.exists() || mCurrentWriteLength.get() + writeLength >= getMaxSize()) {
                if (!mFile.exists()) {
                    //文件被删除了，需要减少一个索引
                    decrementFileIndex();
                }
                return initFileAndStream(writeLength);
            }
        }
        return mFile == null ? -1 : mFile.length();
    }

    private long initFileAndStream(int writeLength) {
        mFile = createLogFile(writeLength);
        if (mFile != null) {
            long currentLength = -1;
            try {
                currentLength = mFile.length();
                mCurrentWriteLength.getAndSet(mFile.length());
            } catch (Throwable throwable) {
                return -1;
            }
            return currentLength;
        }
        return -1;
    }

    @Override
    public void onWrite(byte[] data) {
        int writeLength = data.length;
        long currentLength = ensureFile(writeLength);
        File file = mFile;
        if (file != null) {
            BufferedOutputStream bos = null;
            try {
                // Appends only when the file already has bytes; a length of 0 or -1 opens the file
                // from the start.
                bos = new BufferedOutputStream(new FileOutputStream(file, currentLength > 0));
                bos.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            mCurrentWriteLength.getAndSet(mCurrentWriteLength.get() + writeLength);
        }

    }
}
