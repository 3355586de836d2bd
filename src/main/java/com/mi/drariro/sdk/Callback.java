/*
 * Receives the result of an enqueued Call: a response packet or a ResponseException.
 */
package com.mi.drariro.sdk;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.exception.ResponseException;

public interface Callback {
	void onResponse(Call call, PacketData response);
	void onFailure(Call call, ResponseException exception);
}
