package com.mi.drariro.core.utils;

/**
 * A call's deadline: {@link #timeout} sets it, {@link #enter()} starts it, {@link #exit()} stops
 * it and tells whether it passed, and {@link #timedOut()} runs on okio's watchdog thread when it
 * passes.
 */
public class AsyncTimeout extends okio.AsyncTimeout {
}
