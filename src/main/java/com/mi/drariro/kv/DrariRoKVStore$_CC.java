/*
 * Static helper that calls edit() on the given store and returns the result typed as a plain
 * SharedPreferences.Editor.
 */
package com.mi.drariro.kv;

import android.content.SharedPreferences;

public final class DrariRoKVStore$_CC {
    public static SharedPreferences.Editor $default$edit(DrariRoKVStore drariRoKVStore) {
        return drariRoKVStore.edit();
    }
}
