/*
 * Events in a call's life on a connection: handed over for sending, written, answered or failed.
 * Reads are matched to calls by seq id.
 */
package com.mi.drariro.core.connection;

import com.mi.drariro.core.exception.CoreException;

public interface OnCallEventListener
{

    void onCallSend(RealLinkCall call);

    void onWriteCallSuccess(RealLinkCall call);

    void onResponseSuccess(String seqId, byte[] headerData, byte[] bodyData);

    void onResponseFail(String seqId, CoreException exception);

    void onReadCallSuccess(String seqId, byte[] headerData, byte[] bodyData);

    void onReadCallFail(String seqId, CoreException exception);
}
