/*
 * A user-type session that reads its credentials directly from SessionData under the unprefixed
 * store keys. It lets callers set the user id, service token and security in memory. Those setters
 * lock the SessionData monitor, and their values reach the store only when
 * SessionData.saveB2Tokens next writes.
 */
package com.mi.drariro.sdk.session2;

public class UserSession implements RequestConfig {

    public SessionData data;

    public UserSession(int appId, int storeId) {
        // Passing this as the owner makes SessionData load the unprefixed keys.
        this.data = new SessionData(this, appId, storeId);
    }

    /**
     * No store access happens here; copy uses this constructor.
     */
    public UserSession(SessionData data) {
        this.data = data;
    }

    @Override
    public String getSecurity() {
        return data.security;
    }

    @Override
    public int getType() {
        // user session type
        return 1;
    }

    @Override
    public void clearB2Tokens() {
        this.data.clearB2Tokens();
    }

    @Override
    public String getUserId() {
        return data.userId;
    }

    @Override
    public RequestConfig copy() {

        // The snapshot keeps the original session as owner, so store writes through it still use
        // the unprefixed keys.
        SessionData data = new SessionData(this.data);

        return new UserSession(data);
    }

    @Override
    public String getB2Token() {
        return this.data.b2Token;
    }

    @Override
    public String getOldB2Token() {
        return this.data.oldB2Token;
    }

    @Override
    public String getOldB2Security() {
        return this.data.oldB2Security;
    }

    @Override
    public String getServiceToken() {
        return data.serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        synchronized (data) {
            data.serviceToken = serviceToken;
        }
    }

    @Override
    public String getB2Security() {
        return this.data.b2Security;
    }

    public void setSecurity(String security) {
        synchronized (data) {
            data.security = security;
        }
    }

    public void setUserId(String userId) {
        synchronized (data) {
            data.userId = userId;
        }
    }
}
