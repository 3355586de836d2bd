/*
 * Deletes the drariro/cache/ path under the app's files directory once per store, recording that
 * with a boolean flag in the storeId's KV store.
 */
package com.mi.drariro.sdk.support;

import com.mi.drariro.kv.DrariRoKVStore;
import com.mi.drariro.sdk.channel.LogFileUtils;
import com.mi.drariro.sdk.utils.DrariRoApp;

/**
 * 移除旧版本文件缓存方式
 */
public class V4CacheCleaner implements Runnable {

    public final int storeId;

    public V4CacheCleaner(int storeId) {
        this.storeId = storeId;
    }

    @Override
    public void run() {
        DrariRoKVStore store = CacheStore.getStore(storeId);
        if (store.getBoolean("is_v4_old_cache_cleared", false)) {
            return;
        }
        try {
            String dir = DrariRoApp.getApp().getFilesDir().getAbsolutePath() + "/drariro/cache/";
            LogFileUtils.delete(dir);
        } catch (Throwable ignored) {
        } finally {
            // Written in finally, so a failed delete is not retried on later runs that see the
            // flag.
            store.edit().putBoolean("is_v4_old_cache_cleared", true).apply();
        }
    }
}
