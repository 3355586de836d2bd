/*
 * Extends the SharedPreferences contract with byte-array and Parcelable values, an optional string
 * Encoder, and a Logger hook for error and warning messages.
 */
package com.mi.drariro.kv;

import android.content.SharedPreferences;
import android.os.Parcelable;

import java.util.Set;

/**
 * @see android.content.SharedPreferences
 */
public interface DrariRoKVStore extends SharedPreferences {

    Editor edit();

    /**
     * Each standard method is redeclared to return this Editor type, so chained calls keep access
     * to putBytes and putParcelable.
     */
    interface Editor extends android.content.SharedPreferences.Editor {
        Editor putString(String key, String value);

        Editor putStringSet(String key, Set<String> values);

        Editor putInt(String key, int value);

        Editor putLong(String key, long value);

        Editor putFloat(String key, float value);

        Editor putBoolean(String key, boolean value);

        Editor remove(String key);

        Editor clear();

        Editor putBytes(String key, byte[] value);

        Editor putParcelable(String key, Parcelable value);

        boolean commit();

        void apply();

    }

    byte[] getBytes(String key, byte[] defValue);

    <T> T getParcelable(String key, Parcelable.Creator<T> creator, T defValue);

    void setLogger(Logger logger);

    /**
     * Pairs encode with decode for string values. DrariRoKVStores passes it to a store only when
     * that store is first created.
     */
    interface Encoder {
        String encode(String in);

        String decode(String in);
    }

    /**
     * Receives error and warning messages, each tagged with a key string.
     */
    interface Logger {
        void e(String key, String msg);

        void w(String key, String msg);
    }

}
