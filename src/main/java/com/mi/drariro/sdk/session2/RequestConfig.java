/*
 * Credential accessors a request needs; getType returns 1 for UserSession and 2 for channel
 * sessions, and copy returns a snapshot.
 */
package com.mi.drariro.sdk.session2;

public interface RequestConfig {

    String getSecurity();

    int getType();

    void clearB2Tokens();

    String getUserId();

    RequestConfig copy();

    String getB2Token();

    String getOldB2Token();

    String getOldB2Security();

    String getServiceToken();

    String getB2Security();
}
