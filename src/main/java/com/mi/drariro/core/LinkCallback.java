/*
 * Receives an enqueued call's result: a CoreException or a Response.
 */
package com.mi.drariro.core;

import com.mi.drariro.core.exception.CoreException;

public interface LinkCallback {
    void onFailure(LinkCall call, CoreException error);

    void onResponse(LinkCall call, Response response);
}
