/*
 * The concrete channel session; copy snapshots its SessionData and reuses the same session key, so
 * the copy does not follow later changes to the original.
 */
package com.mi.drariro.sdk.session2;

public class ChannelSession extends BaseSession {

    public ChannelSession(int appId, int storeId) {
        super(appId, storeId);
    }

    @Override
    public RequestConfig copy() {

        SessionData data = new SessionData(this.data);

        String sessionKey;
        synchronized (this) {
            sessionKey = this.sessionKey;
        }

        return new ChannelSession(data, sessionKey);
    }

    public ChannelSession(SessionData data, String sessionKey) {
        super(data, sessionKey);
    }
}
