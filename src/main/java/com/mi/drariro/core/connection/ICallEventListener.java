/*
 * Client-wide hooks that are told when a call finishes with a response or fails.
 */
package com.mi.drariro.core.connection;

import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.Response;

import java.io.IOException;

public interface ICallEventListener
{
    void callEnd(LinkCall call, Response response);

    void callFailed(LinkCall call, IOException ioe);
}
