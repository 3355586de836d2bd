/*
 * A request payload that exposes its sequence id and its key or path.
 */
package com.mi.drariro.core.connection;

public interface IRequestData
{

    String getSeqId();

    String requestKeyOrPath();

}
