/*
 * A single-method callback whose execute takes no arguments and returns nothing.
 */
package com.ad.manager;

public interface AdCallback2 {
    void execute();
}
