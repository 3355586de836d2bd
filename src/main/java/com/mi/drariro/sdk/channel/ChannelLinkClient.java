package com.mi.drariro.sdk.channel;

import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.session2.RequestConfig;

/** A client whose packets the codec seals and opens: it gives the account and the options. */
public interface ChannelLinkClient {
    RequestConfig getRequestConfig();

    /**
     * The options give the client id for logs and compression, and the client info fields.
     */
    DrariRoOptions getOptions();
}
