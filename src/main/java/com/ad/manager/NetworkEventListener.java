/*
 * Five callbacks for connectivity changes, dialog show and dismiss, and retry.
 */
package com.ad.manager;

public interface NetworkEventListener {
    void onNetworkConnected();

    void onNetworkDisconnected();

    void onDialogShown();

    void onDialogDismissed();

    void onRetry();
}
