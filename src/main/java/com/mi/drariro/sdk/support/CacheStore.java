/*
 * Returns the KV store for a storeId, backed by a file named "m_config_" plus the id under the
 * app's files directory, with one shared encoder. A logger per storeId is created on first
 * request, kept in the map and attached on every call, so store messages go to that id's log.
 */
package com.mi.drariro.sdk.support;

import android.util.SparseArray;

import com.mi.drariro.kv.DrariRoKVStore;
import com.mi.drariro.kv.DrariRoKVStores;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.channel.ByteEncoder;
import com.mi.drariro.sdk.utils.DrariRoApp;

/**
 * KV缓存存储，按storeId区分
 */
public final class CacheStore {

    public static final DrariRoKVStore.Encoder encoder = new ByteEncoder((byte) 0x77);

    public static final SparseArray<DrariRoKVStore.Logger> loggers = new SparseArray<>();

    public static DrariRoKVStore getStore(int storeId) {
        // For example, storeId 3 opens store "m_config_3" in <filesDir>/drariro/kv_cache/.
        DrariRoKVStore store = DrariRoKVStores.get(
                DrariRoApp.getApp().getFilesDir().getAbsolutePath() + "/drariro/kv_cache/",
                "m_config_" + storeId, encoder);
        DrariRoKVStore.Logger logger;
        // SparseArray is not safe to read during a put, so the lookup is locked as well.
        synchronized (CacheStore.class) {
            logger = loggers.get(storeId);
            if (logger == null) {
                logger = new StoreLogger(storeId);
                loggers.put(storeId, logger);
            }
        }
        // Attached on every call, so a store returned again gets the same cached logger instance.
        store.setLogger(logger);
        return store;
    }

    public static class StoreLogger implements DrariRoKVStore.Logger {

        public final int logId;

        public StoreLogger(int logId) {
            this.logId = logId;
        }

        @Override
        public void e(String tag, String message) {
            DrariRoLog.get(logId).e(tag, message);
        }

        @Override
        public void w(String tag, String message) {
            DrariRoLog.get(logId).w(tag, message);
        }
    }
}
