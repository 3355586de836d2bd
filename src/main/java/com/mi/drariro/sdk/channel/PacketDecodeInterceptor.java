/*
 * Runs the rest of the chain first, then wraps the raw response in a DrariRoResponse with the same
 * seq id, head, body and response flag. PacketData is added when the body is present and parsed.
 * Parsing uses the call's own request config for packet calls and the link client's config
 * otherwise.
 */
package com.mi.drariro.sdk.channel;

import com.mi.drariro.core.Interceptor;
import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.Response;
import com.mi.drariro.sdk.session2.RequestConfig;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.data.DrariRoResponse;

import java.io.IOException;

public class PacketDecodeInterceptor implements Interceptor {
	@Override
	public Response intercept(Chain chain) throws IOException {
		// Read before proceed and cast to ChannelLinkClient, so the chain's client must be a
		// ChannelLinkClient.
		final ChannelLinkClient backup = (ChannelLinkClient) chain.client();
		LinkCall linkCall = chain.call();
		Response r = chain.proceed(chain.request());
		// Stays null when the response has no body.
		PacketData packetData = null;

		if (r.getBody() != null) {
			RequestConfig clientInfo = linkCall instanceof PacketLinkCall ?
					((PacketLinkCall) linkCall).clientInfo : backup.getRequestConfig();

			packetData = LogFileUtils.parseResponse(backup, r.getBody(), clientInfo);
		}

		DrariRoResponse response = new DrariRoResponse(
				r.getSeqId(),
				r.getHead(),
				r.getBody(),
				r.hasResponse()
		);
		response.setPacketData(packetData);
		return response;
	}
}
