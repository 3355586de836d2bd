/*
 * Hooks reported over a call's life, from start through connecting, sending, waiting for and
 * reading the response, to the end or a failure. Every hook here has an empty body, so a subclass
 * overrides only the events it needs. A Factory supplies a listener for each client id and call.
 */
package com.mi.drariro.core;

import com.mi.drariro.core.exception.CoreException;

public abstract class LinkEventListener {
    public LinkEventListener() {
    }

    /**
     * The returned factory ignores clientId and call and hands back the same instance each time,
     * so one listener sees events from every call.
     */
    public static LinkEventListener.Factory factory(final LinkEventListener listener) {
        return new LinkEventListener.Factory() {
            public LinkEventListener create(int clientId, LinkCall call) {
                return listener;
            }
        };
    }

    public void callStart(LinkCall call) {
    }

    public void prepareRequestData(LinkCall call, int originVersion) {
    }

    public void enterRequest() {
    }

    public void connectStart(LinkCall call) {
    }

    public void connectSuccess(LinkCall call) {
    }

    public void requestDataStart(LinkCall call) {
    }

    public void requestDataEnd(LinkCall call) {
    }

    public void waitingResponseData(LinkCall call, int timeout) {
    }

    public void responseDataStart(LinkCall call, int originVersion) {
    }

    public void responseDataEnd(LinkCall call, long sentByteCount, long receivedByteCount) {
    }

    public void retryAndFlowUpEnd(LinkCall call) {
    }

    public void callEnd(LinkCall call, Response response) {
    }

    public void waitingResponseEnd(LinkCall call, int errorCode) {
    }

    public void retryAndFlowUpFailed(LinkCall call) {
    }

    public void callFailed(LinkCall call, CoreException de) {
    }

    public interface Factory {
        LinkEventListener create(int clientId, LinkCall call);
    }
}
