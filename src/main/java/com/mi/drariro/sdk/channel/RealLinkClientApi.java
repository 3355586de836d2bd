package com.mi.drariro.sdk.channel;

import com.mi.drariro.sdk.session2.PushConfig;
import com.mi.drariro.sdk.session2.RequestConfig;

/** What the link client tells the request builders and the codec. */
public interface RealLinkClientApi extends ChannelLinkClient {
    RequestConfig getSendConfig();

    RequestConfig getReceiveConfig();

    PushConfig getPushConfig();

    String getDeviceInfo();

    int getRetryTimes();

    /** 1 for the real-name (user) link, 2 for the anonymous channel. */
    default int getChannelType() {
        // Read from the send config, so the channel type and the send config always agree.
        return getSendConfig().getType();
    }

    @Override
    default RequestConfig getRequestConfig() {
        // The general request config is the send config; the receive config is reached only
        // through getReceiveConfig.
        return getSendConfig();
    }
}
