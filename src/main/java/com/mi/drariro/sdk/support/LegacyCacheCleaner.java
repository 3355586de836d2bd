/*
 * One-shot cleanup, run as a Runnable, that deletes older configuration files for a given suffix.
 * It targets four server-list files under the files directory, their four channel-session
 * variants, and four fixed shared_prefs XML files. A per-suffix flag in the storeId's KV store
 * marks the work as done, so later runs return at once.
 */
package com.mi.drariro.sdk.support;

import com.mi.drariro.kv.DrariRoKVStore;
import com.mi.drariro.sdk.channel.LogFileUtils;
import com.mi.drariro.sdk.utils.DrariRoApp;

/**
 * 移除旧版本文件配置缓存方式
 */
public class LegacyCacheCleaner implements Runnable {

    public final int storeId;
    public final String suffix;

    public LegacyCacheCleaner(int storeId, String suffix) {
        this.storeId = storeId;
        this.suffix = suffix;
    }

    @Override
    public void run() {
        DrariRoKVStore store = CacheStore.getStore(storeId);
        // The flag key includes the suffix, so each suffix is cleaned once, independently of the
        // others.
        if (store.getBoolean("is_v3_cache_cleared_" + suffix, false)) {
            return;
        }
        // 清除 drariro_account
        try {
            // With suffix "a", this targets <filesDir>/aoptservers and
            // <filesDir>/a_optservers_for_channel_session, for example.
            String dir = DrariRoApp.getApp().getFilesDir().getAbsolutePath() + "/";
            LogFileUtils.delete(dir + suffix + "optservers");
            LogFileUtils.delete(dir + suffix + "backupservers");
            LogFileUtils.delete(dir + suffix + "apnisps");
            LogFileUtils.delete(dir + suffix + "recentlyservers");

            LogFileUtils.delete(dir + suffix + "_optservers_for_channel_session");
            LogFileUtils.delete(dir + suffix + "_backupservers_for_channel_session");
            LogFileUtils.delete(dir + suffix + "_apnisps_for_channel_session");
            LogFileUtils.delete(dir + suffix + "_recentlyservers_for_channel_session");

            // 清除v3的shared_prefs配置。
            dir = DrariRoApp.getApp().getApplicationInfo().dataDir + "/shared_prefs/";
            // These names do not involve the suffix, so every suffix's run targets the same four
            // files.
            LogFileUtils.delete(dir + "drariro_channel_account.xml");
            LogFileUtils.delete(dir + "drariro_anonymous_account.xml");
            LogFileUtils.delete(dir + "drariro_account.xml");
            LogFileUtils.delete(dir + "mns_settings_data.xml");
        } catch (Exception ignored) {
        } finally {
            // Set in finally, so the flag is written even when a delete throws and the remaining
            // deletes are skipped; runs that see the flag do not retry.
            store.edit().putBoolean("is_v3_cache_cleared_" + suffix, true).apply();
        }
    }
}
