/*
 * Three no-argument hooks named onStart, onStop and onDestroy, for lifecycle stages.
 */
package com.ad.manager;

public interface BannerLifecycle {
    void onStart();
    void onStop();
    void onDestroy();

}
