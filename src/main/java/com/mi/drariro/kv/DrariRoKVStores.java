/*
 * Caches one DrariRoKVStoreImpl per root directory and store name, so repeated lookups share the
 * same instance. The Context overloads use the app's files directory as the root. Every overload
 * ends in the four-argument get, which validates its inputs and creates the store on the first
 * request.
 */
package com.mi.drariro.kv;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hold All DrariRoKVStore Instance
 */
public final class DrariRoKVStores {


    /**
     * Keyed by rootDir concatenated with storeName; nothing in this class removes an entry.
     */
    private static final Map<String, DrariRoKVStoreImpl> STORE_MAP;

    static {
        STORE_MAP = new ConcurrentHashMap<>();
    }


    public static DrariRoKVStore get(Context context, String storeName) {
        return get(context.getFilesDir().getAbsolutePath(), storeName, null);
    }


    public static DrariRoKVStore get(Context context, String storeName, DrariRoKVStore.Encoder encoder) {
        return get(context.getFilesDir().getAbsolutePath(), storeName, encoder);
    }


    public static DrariRoKVStore get(String rootDir, String storeName) {
        return get(rootDir, storeName, null);
    }

    public static DrariRoKVStore get(String rootDir, String storeName, DrariRoKVStore.Encoder encoder) {
        // A null or empty rootDir or storeName throws IllegalArgumentException before any lookup.
        if (TextUtils.isEmpty(rootDir) || TextUtils.isEmpty(storeName)) {
            throw new IllegalArgumentException("rootFolder and store Name must be not null.");
        }
        // For example, rootDir "/files" and storeName "cfg" give the key "/filescfg".
        String key = rootDir + storeName;
        DrariRoKVStoreImpl store = STORE_MAP.get(key);
        if (store == null) {
            // Double-checked lookup: the unlocked get serves the common case, and the second get
            // under the class lock stops two threads from each creating a store for the same key.
            synchronized (DrariRoKVStores.class) {
                store = STORE_MAP.get(key);
                if (store == null) {
                    // The encoder is used only here, so a later call with a different encoder for
                    // the same key gets the existing store unchanged.
                    store = new DrariRoKVStoreImpl(rootDir, storeName, encoder);
                    STORE_MAP.put(key, store);
                }
            }
        }
        return store;
    }
}
