/*
 * Told true when the app comes to the foreground, false when it leaves.
 */
package com.mi.drariro.sdk.utils;

public interface OnAppStatusChangedListener {
    void onAppStatusChanged(boolean isForeground);
}
