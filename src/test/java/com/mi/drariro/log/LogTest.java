/*
 * Tests the logging pipeline, where a DrariRoLogger passes each line through its interceptors and
 * then to every printer on the logger's own thread. Because of that thread, tests synchronise
 * through logAndWait before asserting. Covered are formatting, the tag prefix, interceptors that
 * rewrite or drop lines, splitting of long messages, the logcat printer, and the two file printers
 * with their size limits, daily folders, rotation and removal of old days.
 */
package com.mi.drariro.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.mi.drariro.log.interceptor.Interceptor;
import com.mi.drariro.log.logger.DrariRoLogger;
import com.mi.drariro.log.printer.FileEncoder;
import com.mi.drariro.log.printer.FilePrinter;
import com.mi.drariro.log.printer.LogcatPrinter;
import com.mi.drariro.log.printer.Printer;
import com.mi.drariro.log.printer.StreamPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * File printers put each day's logs in a folder named with this pattern, so tests build
     * today's folder name the same way.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());

    /** Logs one line on the logger's thread and waits until its printers have had it. */
    private static void logAndWait(DrariRoLogger logger, String tag, String message, Object... args) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Printer marker = new Printer() {
            @Override
            public void print(int level, int pid, String thread, String t, String msg) {
                // Case-insensitive because an interceptor may upper-case the marker line to END.
                if (msg.equalsIgnoreCase("end")) done.countDown();
            }
        };
        logger.i(tag, message, args);
        // The test relies on lines being handled in order: once the marker printer sees "end", the
        // line logged before it has reached the other printers as well.
        logger.addPrinter(marker);
        logger.i(tag, "end");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        logger.removePrinter(marker);
    }

    @Test
    public void loggerFormatsInterceptsAndSplitsForEachPrinter() throws Exception {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        DrariRoLogger logger = new DrariRoLogger("T_");
        logger.addPrinter(new Printer() {
            @Override
            public void print(int level, int pid, String thread, String tag, String msg) {
                // Skips the marker line, which the interceptor upper-cased to END, and records any
                // message over 10 characters by its length only.
                if (!msg.equals("END")) lines.add(tag + ":" + (msg.length() > 10 ? msg.length() : msg));
            }
        });
        logger.addInterceptor(new Interceptor() {
            @Override
            public String intercept(int priority, int pid, String thread, String tag, String message) {
                // Returning null drops the line; any other value replaces the message.
                return message.startsWith("secret") ? null : message.toUpperCase(Locale.ROOT);
            }
        });
        // Registers the logger under key 3, and the next line fetches it back through
        // DrariRoLog.get.
        DrariRoLog.put(3, logger);
        logAndWait((DrariRoLogger) DrariRoLog.get(3), "a", "n=%d", 5);
        logAndWait(logger, "a", "secret");
        char[] big = new char[9000];
        Arrays.fill(big, 'x');
        logAndWait(logger, "b", new String(big));
        // "n=%d" with 5 is formatted, then upper-cased to N=5, and the tag gains the T_ prefix;
        // "secret" is dropped; the 9000 characters arrive in pieces of 4000, 4000 and 1000.
        assertEquals(Arrays.asList("T_a:N=5", "T_b:4000", "T_b:4000", "T_b:1000"), lines);
    }

    @Test
    public void logcatPrinterWritesToLogcat() throws Exception {
        DrariRoLogger logger = new DrariRoLogger();
        logger.addPrinter(new LogcatPrinter());
        logAndWait(logger, "cat", "hello");
        // The logcat tag is the default prefix DrariRoLog_ followed by the given tag.
        assertEquals("hello", ShadowLog.getLogsForTag("DrariRoLog_cat").get(0).msg);
    }

    @Test
    public void streamPrinterWritesEncodedDailyFilesUpToTheirSize() throws Exception {
        String dir = Files.createTempDirectory("log") + "/";
        DrariRoLogger logger = new DrariRoLogger();
        // Each file may hold up to 200 bytes; the encoder only turns "line" into "LINE", so the
        // file stays readable for the asserts.
        logger.addPrinter(new StreamPrinter.Builder(dir).setMaxSize(200).setEncoder(new FileEncoder() {
            @Override
            public byte[] encode(String logData) {
                return logData.replace("line", "LINE").getBytes(StandardCharsets.UTF_8);
            }
        }).build());
        // The test expects these four formatted lines to overflow 200 bytes, so the printer has to
        // move on to drariro_log_1.log.
        for (int i = 0; i < 4; i++) {
            logger.w("s", "line %d of the stream printer", i);
        }
        logAndWait(logger, "s", "last");
        File day = new File(dir + TODAY);
        String first = new String(Files.readAllBytes(new File(day, "drariro_log_0.log").toPath()), StandardCharsets.UTF_8);
        // Each line is written as level letter, slash, prefixed tag, colon, space and message.
        assertTrue(first.contains("W/DrariRoLog_s: LINE 0 of the stream printer"));
        assertTrue(first.length() < 200);
        assertTrue(Arrays.toString(day.list()), new File(day, "drariro_log_1.log").length() > 0);
    }

    @Test
    public void filePrinterMapsFilesRotatesAndDropsOldDays() throws Exception {
        String dir = Files.createTempDirectory("mm") + "/";
        // A folder dated long ago, which the three-day keep limit should delete.
        File old = new File(dir + "2000_01_01");
        old.mkdirs();
        DrariRoLogger logger = new DrariRoLogger();
        logger.addPrinter(new FilePrinter.Builder(dir).setMaxSize(8192).setMaxKeepDays(3).build());
        // Two bytes a character: more than a fresh page, in one line of the logger.
        char[] big = new char[3000];
        Arrays.fill(big, '\u00e9');
        logAndWait(logger, "f", new String(big));
        // The two 6000-byte lines do not fit together in an 8192-byte file, so the second goes to
        // drariro_log_1.log.
        logAndWait(logger, "f", new String(big));
        assertFalse(old.exists());
        File second = new File(dir + TODAY, "drariro_log_1.log");
        try (RandomAccessFile f = new RandomAccessFile(second, "r")) {
            // The file starts with a 4-byte big-endian length, read by readInt, followed by that
            // many bytes of UTF-8 text.
            int length = f.readInt();
            byte[] data = new byte[length];
            f.readFully(data);
            assertTrue(new String(data, StandardCharsets.UTF_8).contains(new String(big)));
        }
        // Without a maximum size every line stays in the first file.
        String unlimited = Files.createTempDirectory("mm") + "/";
        // Calls print directly, with no logger thread, and the file is checked right after, so
        // this print writes before it returns.
        new FilePrinter.Builder(unlimited).build().print(Log.INFO, 1, "t", "f", "once");
        assertTrue(new File(unlimited + TODAY, "drariro_log_0.log").length() > 0);
        assertFalse(new File(unlimited + TODAY, "drariro_log_1.log").exists());
    }
}
