/*
 * Declares a single callback method for code to run when a reward is granted.
 */
package com.ad.manager;

public interface AdCallback {

    void onReward();
}
