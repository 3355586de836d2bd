package com.mi.drariro.core.exception;

import java.io.IOException;

/**
 * Exceptions. Thrown when a problem communicating with the client occurs. Since
 * this is a checked exception, invoking methods must catch it.
 * <p>
 * <br/>
 * 核心异常
 */
public class CoreException extends IOException {

    /**
     * code 错误吗
     */
    private final int errorCode;

    /**
     * 构造函数
     *
     * @param errorCode     错误码
     * @param strExceptionMsg 异常消息
     */
    public CoreException(int errorCode, String strExceptionMsg) {
        // The message goes to IOException, so getMessage and getLocalizedMessage return it.
        super(strExceptionMsg);
        this.errorCode = errorCode;
    }

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        String simpleName = this.getClass().getSimpleName();
        String msg = this.getLocalizedMessage();
        // Integer.MIN_VALUE means no code: the code is left out, and the full class name is used
        // when the message is empty.
        if (errorCode == Integer.MIN_VALUE) {
            return (msg != null && msg.length() > 0) ? simpleName + ":msg=" + msg
                    : this.getClass().getName();
        }
        // Example: code -1004 with message "x" gives "Name:code=-1004,msg=x"; with an empty
        // message it gives "Name:code=-1004".
        return (msg != null && msg.length() > 0) ? simpleName + ":code=" + errorCode + ",msg="
                + msg : simpleName + ":code=" + errorCode;
    }

}
