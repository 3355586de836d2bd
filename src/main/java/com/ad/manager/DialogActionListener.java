/*
 * Declares two callbacks, one per dialog choice: confirm or cancel.
 */
package com.ad.manager;

public interface DialogActionListener {
    void onConfirm();

    void onCancel();
}
