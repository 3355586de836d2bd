/*
 * Receives reader outcomes for a connection: a full frame with its seq id, header and body; a
 * failed read; or a dead channel. Outcomes that name a seq id also carry running sent and received
 * counts.
 */
package com.mi.drariro.core.connection;

import com.mi.drariro.core.exception.CoreException;

public interface ICoreReaderDispatcher
{

    void readChannelDead(BaseCoreConnection connection, CoreException channelDeadException);

    void readComplete(BaseCoreConnection connection, String seqId, byte[] header, byte[] body, long sentCount, long receivedCount);

    void readFail(BaseCoreConnection connection, String seqId, Exception exception, long sentCount, long receivedCount);

}
