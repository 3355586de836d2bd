/*
 * Holds static methods that each take a DrariRoKVStore.Editor as their first argument, call the
 * same-named SharedPreferences.Editor method on it, and return that result. They cover the eight
 * standard editor operations (putString, putStringSet, putInt, putLong, putFloat, putBoolean,
 * remove and clear) but not putBytes or putParcelable.
 */
package com.mi.drariro.kv;

import android.content.SharedPreferences;

import java.util.Set;

public final class DrariRoKVStore$Editor$_CC {
    /**
     * The return type is the plain SharedPreferences.Editor, so a caller chaining from it loses
     * the DrariRoKVStore.Editor methods unless it casts.
     */
    public static SharedPreferences.Editor $default$putString(DrariRoKVStore.Editor editor, String key, String value) {
        return editor.putString(key, value);
    }

    /**
     * The Set is raw here and is handed on as it is, so its element types are not checked at this
     * point.
     */
    public static SharedPreferences.Editor $default$putStringSet(DrariRoKVStore.Editor editor, String key, Set values) {
        return editor.putStringSet(key, values);
    }

    public static SharedPreferences.Editor $default$putInt(DrariRoKVStore.Editor editor, String key, int value) {
        return editor.putInt(key, value);
    }

    public static SharedPreferences.Editor $default$putLong(DrariRoKVStore.Editor editor, String key, long value) {
        return editor.putLong(key, value);
    }

    public static SharedPreferences.Editor $default$putFloat(DrariRoKVStore.Editor editor, String key, float value) {
        return editor.putFloat(key, value);
    }

    public static SharedPreferences.Editor $default$putBoolean(DrariRoKVStore.Editor editor, String key, boolean value) {
        return editor.putBoolean(key, value);
    }

    public static SharedPreferences.Editor $default$remove(DrariRoKVStore.Editor editor, String key) {
        return editor.remove(key);
    }

    public static SharedPreferences.Editor $default$clear(DrariRoKVStore.Editor editor) {
        return editor.clear();
    }
}
