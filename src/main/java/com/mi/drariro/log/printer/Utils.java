package com.mi.drariro.log.printer;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers of the file printers. Log folders are named {@code <dir><yyyy_MM_dd>}.
 */
final class Utils {
    private static final long PAGE = 4096;

    private Utils() {
    }

    /**
     * Deletes the day folders older than maxKeepDays; 0 or less keeps every day.
     */
    static void deleteByDate(String dir, int maxKeepDays) {
        if (maxKeepDays <= 0) {
            return;
        }
        File probe = new File(dir + "0");
        File parent = probe.getParentFile();
        String prefix = probe.getName().substring(0, probe.getName().length() - 1);
        File[] days = parent == null ? null : parent.listFiles();
        if (days == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
        format.setLenient(false);
        long oldest = System.currentTimeMillis() - maxKeepDays * 24L * 3600 * 1000;
        for (File day : days) {
            String name = day.getName();
            if (!day.isDirectory() || !name.startsWith(prefix)) {
                continue;
            }
            try {
                Date date = format.parse(name.substring(prefix.length()));
                if (date != null && date.getTime() < oldest) {
                    delete(day);
                }
            } catch (ParseException ignored) {
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Makes the file and its folders; true when the file is there afterwards.
     */
    static boolean createOrExistsFile(File file) {
        if (file.exists()) {
            return file.isFile();
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the mapping's changes to its file; the mapping itself is released with the buffer.
     */
    static void closeBuffer(MappedByteBuffer buffer) {
        if (buffer != null) {
            buffer.force();
        }
    }

    /**
     * Rounds a mapping length up to whole pages, at least one page.
     */
    static long alignLength(long length) {
        return Math.max(PAGE, (length + PAGE - 1) / PAGE * PAGE);
    }
}
