/*
 * Adapts Callback so that subclasses get the Call's request packet, from call.request(), in place
 * of the Call itself.
 */
package com.mi.drariro.sdk;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.exception.ResponseException;

public abstract class SimpleCallback implements Callback {
    @Override
    public void onResponse(Call call, PacketData response) {
        // The call must be non-null, since its request is read here.
        onResponse(call.request(), response);
    }

    public abstract void onResponse(PacketData request, PacketData response);

    @Override
    public void onFailure(Call call, ResponseException exception) {
        onFailure(call.request(), exception);
    }

    public abstract void onFailure(PacketData request, ResponseException exception);
}
