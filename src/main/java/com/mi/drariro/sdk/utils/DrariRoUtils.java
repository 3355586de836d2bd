package com.mi.drariro.sdk.utils;

import com.mi.drariro.core.utils.CoreUtils;

public final class DrariRoUtils {
    private DrariRoUtils() {
    }

    /** An instance of the named optional class, or null when it is not there. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Throwable absent) {
            return null;
        }
    }

    public static void runOnUI(Runnable runnable) {
        CoreUtils.runOnUiThread(runnable);
    }
}
