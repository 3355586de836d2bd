package com.ad.manager;

/** The result of a payment. */
public interface PayListener {
    void onSuccess();

    void onFailure();

    /**
     * Called for any pay code that is neither success nor failure.
     */
    void onError();
}
