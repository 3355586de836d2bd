/*
 * Receives writer outcomes for a connection: a call's bytes were written, the write failed, or the
 * channel died.
 */
package com.mi.drariro.core.connection;

import com.mi.drariro.core.exception.CoreException;

public interface ICoreWriterDispatcher
{

    void writeComplete(BaseCoreConnection connection, RealLinkCall request);

    void writeFail(BaseCoreConnection connection, RealLinkCall request, Throwable throwable);

    void writeChannelDead(BaseCoreConnection connection, CoreException channelDeadException);

}
