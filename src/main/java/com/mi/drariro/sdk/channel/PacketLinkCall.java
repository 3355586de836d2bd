/*
 * A RealLinkCall that also carries the RequestConfig the encoder and decoder use to pick the user
 * id, token and key for this call.
 */
package com.mi.drariro.sdk.channel;

import com.mi.drariro.core.ICoreLinkClient;
import com.mi.drariro.core.Request;
import com.mi.drariro.core.connection.RealLinkCall;
import com.mi.drariro.sdk.session2.RequestConfig;

public class PacketLinkCall extends RealLinkCall {

	// 为空时由ConnectInterceptor在连接成功后设置
	public RequestConfig clientInfo;

	public PacketLinkCall(ICoreLinkClient client, Request originalRequest, boolean forWebSocket,
			RequestConfig clientInfo) {
		super(client, originalRequest, forWebSocket);
		this.clientInfo = clientInfo;
	}
}
