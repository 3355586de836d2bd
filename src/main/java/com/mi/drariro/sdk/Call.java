/*
 * A request packet that runs either by blocking in execute or through enqueue with a Callback; it
 * can be cancelled.
 */
package com.mi.drariro.sdk;

import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.exception.ResponseException;

public interface Call {
	PacketData request();

	PacketData execute() throws ResponseException;

	void enqueue(Callback responseCallback);

	void cancel();

	boolean isExecuted();

	boolean isCanceled();
}
