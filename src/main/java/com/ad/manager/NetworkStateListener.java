/*
 * A single callback signalling a network state change, with no arguments.
 */
package com.ad.manager;

public interface NetworkStateListener {
    void onNetworkChanged();
}
