package com.mi.drariro.kv;

import android.os.Build;
import android.system.Os;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

public final class FileIoUtils {
    public static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Pushes written bytes to storage, using Os.fsync from API 21 and FileDescriptor.sync before
     * that. Failures are swallowed, so callers still report success.
     */
    public static void syncFileDescriptor(FileOutputStream outputStream) {
        try {
            final FileDescriptor fd = outputStream.getFD();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Os.fsync(fd);
            } else {
                fd.sync();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * A descriptor read always passes validOnEmpty as false.
     */
    public static Pair<Set<Transaction>, Boolean> readTransactionsFromDescriptor(FileDescriptor fd, DrariRoKVStore.Encoder encoder, DrariRoKVStore.Logger logger) {
        return readTransactionsFromStream(new FileInputStream(fd), encoder, logger, false);
    }

    /**
     * If the file cannot be opened, the result is an empty set whose flag is validOnEmpty itself.
     */
    public static Pair<Set<Transaction>, Boolean> readTransactionsFromFile(File file, DrariRoKVStore.Encoder encoder, DrariRoKVStore.Logger logger, boolean validOnEmpty) {
        try {
            return readTransactionsFromStream(new FileInputStream(file), encoder, logger, validOnEmpty);
        } catch (IOException e) {
            if (logger != null) {
                logger.e("IoUtils", "readTransactionsFromFile error:" + e);
            }
        }
        return new Pair<>(new TreeSet<>(), validOnEmpty);
    }

    /**
     * The generator handles corruption itself. Only an IOException from its first read reaches the
     * catch, and that also yields an empty set with validOnEmpty.
     */
    public static Pair<Set<Transaction>, Boolean> readTransactionsFromStream(FileInputStream inputStream, DrariRoKVStore.Encoder encoder, DrariRoKVStore.Logger logger, boolean validOnEmpty) {
        BufferedInputStream btois = null;
        try {
            btois = new BufferedInputStream(inputStream);
            return Transaction.generateTransactionsFromInputStream(btois, encoder, logger);
        } catch (IOException e) {
            if (logger != null) {
                logger.e("IoUtils", "readTransactionsFromFile error:" + e);
            }
        } finally {
            if (btois != null) {
                try {
                    btois.close();
                } catch (IOException e) {
                    if (logger != null) {
                        logger.e("IoUtils", "readTransactionsFromFile close stream error:" + e);
                    }
                }
            }
        }
        return new Pair<>(new TreeSet<>(), validOnEmpty);
    }


    /**
     * this function is blocking caller thread ,you need to use it in your own thread.<br>
     * transactions are taken from the head of the queue and appended to the file.
     *
     * @param file             the file save transaction data.
     * @param send             maximum number of transactions to write
     * @param transactionQueue transaction queue.
     * @param encoder          encoder
     * @param logger           logger
     * @return true when success, otherwise false.
     */
    public static boolean appendTransactionsToFile(File file, int send, LinkedBlockingDeque<Transaction> transactionQueue, DrariRoKVStore.Encoder encoder, DrariRoKVStore.Logger logger) {
        FileOutputStream fof = null;
        try {
            // Append mode keeps earlier transactions. A partly written tail fails its checksum,
            // and reading stops there.
            fof = new FileOutputStream(file, true);
            BufferedOutputStream btoos = new BufferedOutputStream(fof);
            // The queue is only read here. Transactions leave it once their bytes are in the
            // file, so if writing throws, every transaction of the batch stays queued.
            List<Transaction> written = new ArrayList<>();
            Iterator<Transaction> pending = transactionQueue.iterator();
            for (int i = 0; i < send && pending.hasNext(); i++) {
                Transaction transaction = pending.next();
                transaction.commitTransactionToOutputStream(btoos, encoder);
                written.add(transaction);
            }
            // Buffered bytes must reach the file before syncing, or the fsync would miss them.
            // When send is 0 or below, nothing is written and the result is still true.
            btoos.flush();
            syncFileDescriptor(fof);
            // remove matches by UUID through equals and takes the first equal element, which is
            // at the head, so the batch leaves without a scan of the whole queue per element.
            for (Transaction transaction : written) {
                transactionQueue.remove(transaction);
            }
            return true;
        } catch (IOException e) {
            if (logger != null) {
                logger.e("IoUtils", "appendTransactionsToFile error:" + e);
            }
        } finally {
            if (fof != null) {
                try {
                    fof.close();
                } catch (IOException e) {
                    if (logger != null) {
                        logger.e("IoUtils", "appendTransactionsToFile close stream error:" + e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * this function is blocking caller thread ,you need to use it in your own thread.
     *
     * @param file               the file save key/value data.
     * @param encoder            encoder
     * @param logger             logger
     * @return Hashmap contains key/value pair in file, an empty map when parsing fails, null when the file can't be opened.
     */
    public static HashMap<String, Object> readMapFromFile(File file, DrariRoKVStore.Encoder encoder, DrariRoKVStore.Logger logger) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            Pair pair = null;
            try {
                pair = MapSerializer.readMap(br, encoder);
            } catch (IOException e) {
                e.printStackTrace();
                // fall back to an empty map when parsing fails
                pair = new Pair<>(null, new HashMap<String, Object>(1));
            }
            // On a parse failure this returns the fallback map. Only failing to open the file
            // leads to the null return.
            return (HashMap<String, Object>) pair.second;
        } catch (IOException e) {
            if (logger != null) {
                logger.e("IoUtils", "readMapFromFile error:" + e);
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    if (logger != null) {
                        logger.e("IoUtils", "readMapFromFile close stream error:" + e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * writes the whole map to the file, replacing its contents.
     *
     * @param file    the file save key/value data.
     * @param version the version of the key/value content
     * @param map     map in memory mirror
     * @param encoder encoder
     * @param logger  logger
     * @return true for done, false for aborted
     */

    public static boolean writeMapToFile(File file, String version,HashMap<String, Object> map, DrariRoKVStore.Encoder encoder, DrariRoKVStore.Logger logger) {
        // Opening without append truncates the file at once. A failure part-way through leaves a
        // shortened or empty file.
        FileOutputStream fos = null;
        try {
            // 开始主动写文件
            fos = new FileOutputStream(file);

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));

            MapSerializer.writeMap(bw, version, map, encoder);

            // The writer's buffer is flushed before the sync so the fsync covers the whole map.
            // Closing fos alone would not flush bw.
            bw.flush();
            syncFileDescriptor(fos);
            return true;
        } catch (IOException e) {
            if (logger != null) {
                logger.e("IoUtils", "writeMapToFile error:" + e);
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    if (logger != null) {
                        logger.e("IoUtils", "writeMapToFile close stream error:" + e);
                    }
                }
            }
        }
        return false;
    }
}
