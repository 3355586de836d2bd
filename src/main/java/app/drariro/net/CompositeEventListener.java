/*
 * Fans out each lifecycle event of a call to a list of listeners, calling them one after another
 * in list order with the same arguments. Every override has the same loop over the same list, so
 * all listeners see the events in the order the list holds them. If one listener throws, the loop
 * stops there and the listeners after it miss that event. The list is stored by reference, so
 * later changes the caller makes to it show up in later events.
 */
package app.drariro.net;

import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkEventListener;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.exception.CoreException;

import java.util.Collections;
import java.util.List;

/**
 * Passes each event of a call on to every listener of the list, in order. A null list is empty.
 */
public class CompositeEventListener extends LinkEventListener {
    /**
     * Never null once constructed, so none of the loops needs a null check.
     */
    private final List<LinkEventListener> listeners;

    public CompositeEventListener(List<LinkEventListener> listeners) {
        // With a null argument every event method below does nothing, because it loops over an
        // empty list.
        this.listeners = listeners == null ? Collections.<LinkEventListener>emptyList() : listeners;
    }

    @Override
    public void callStart(LinkCall call) {
        // Every method from here on has this same shape, so adding an event to LinkEventListener
        // means adding another forwarding loop like this one, or that event never reaches the
        // listeners.
        for (LinkEventListener l : listeners) l.callStart(call);
    }

    @Override
    public void prepareRequestData(LinkCall call, int originVersion) {
        for (LinkEventListener l : listeners) l.prepareRequestData(call, originVersion);
    }

    @Override
    public void enterRequest() {
        for (LinkEventListener l : listeners) l.enterRequest();
    }

    @Override
    public void connectStart(LinkCall call) {
        for (LinkEventListener l : listeners) l.connectStart(call);
    }

    @Override
    public void connectSuccess(LinkCall call) {
        for (LinkEventListener l : listeners) l.connectSuccess(call);
    }

    @Override
    public void requestDataStart(LinkCall call) {
        for (LinkEventListener l : listeners) l.requestDataStart(call);
    }

    @Override
    public void requestDataEnd(LinkCall call) {
        for (LinkEventListener l : listeners) l.requestDataEnd(call);
    }

    @Override
    public void waitingResponseData(LinkCall call, int timeout) {
        for (LinkEventListener l : listeners) l.waitingResponseData(call, timeout);
    }

    @Override
    public void responseDataStart(LinkCall call, int originVersion) {
        for (LinkEventListener l : listeners) l.responseDataStart(call, originVersion);
    }

    @Override
    public void responseDataEnd(LinkCall call, long sentByteCount, long receivedByteCount) {
        // The byte counts are forwarded unchanged; each listener gets the same totals and none of
        // them can change what the others see.
        for (LinkEventListener l : listeners) l.responseDataEnd(call, sentByteCount, receivedByteCount);
    }

    @Override
    public void retryAndFlowUpEnd(LinkCall call) {
        for (LinkEventListener l : listeners) l.retryAndFlowUpEnd(call);
    }

    @Override
    public void callEnd(LinkCall call, Response response) {
        for (LinkEventListener l : listeners) l.callEnd(call, response);
    }

    @Override
    public void waitingResponseEnd(LinkCall call, int errorCode) {
        for (LinkEventListener l : listeners) l.waitingResponseEnd(call, errorCode);
    }

    @Override
    public void retryAndFlowUpFailed(LinkCall call) {
        for (LinkEventListener l : listeners) l.retryAndFlowUpFailed(call);
    }

    @Override
    public void callFailed(LinkCall call, CoreException de) {
        // Each listener receives the same exception object, so a listener that changes it affects
        // the ones after it.
        for (LinkEventListener l : listeners) l.callFailed(call, de);
    }
}
