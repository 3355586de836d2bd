/*
 * Extends CoreException directly, so a catch of ConnectionClosedException does not receive this
 * one.
 */
package com.mi.drariro.core.exception;

/**
 * 网络切换引起的连接被关闭
 * <p>
 *
 */
public class ConnectionClosedByNetChangedException extends CoreException {

    public ConnectionClosedByNetChangedException(int code, String msg) {
        super(code, msg);
    }
}
