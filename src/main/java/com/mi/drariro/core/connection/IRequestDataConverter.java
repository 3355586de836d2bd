/*
 * Serializes a call into the raw bytes that are written to the connection.
 */
package com.mi.drariro.core.connection;

import com.mi.drariro.core.LinkCall;

/**
 * Description: IRequestData -> byte[]
 */
public interface IRequestDataConverter
{

    byte[] convert(LinkCall call);

}
