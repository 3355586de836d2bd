/*
 * Link callback whose constructor and both result methods have empty bodies, so a call's success
 * or failure is received and discarded.
 */
package com.mi.drariro.sdk.channel;

import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkCallback;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.exception.CoreException;

public class NoOpLinkCallback implements LinkCallback {
    public NoOpLinkCallback(RealLinkClient client) {
    }

    @Override
    public void onFailure(LinkCall call, CoreException e) {
    }

    @Override
    public void onResponse(LinkCall call, Response response) {
    }
}
