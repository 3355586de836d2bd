/*
 * Wraps one packet request in a single-use link call: the first execute or enqueue creates the
 * call, and any later one fails with CODE_ALREADY_EXECUTED. Both paths turn the reply into a
 * PacketData through result and turn core errors into ResponseException through failure. Only
 * enqueue hands results to the given handler.
 */
package com.mi.drariro.sdk;

import android.os.Handler;

import com.mi.drariro.core.LinkCall;
import com.mi.drariro.core.LinkCallback;
import com.mi.drariro.core.Response;
import com.mi.drariro.core.exception.CoreException;
import com.mi.drariro.sdk.aidl.PacketData;
import com.mi.drariro.sdk.channel.LogFileUtils;
import com.mi.drariro.sdk.consts.DrariRoConsts;
import com.mi.drariro.sdk.data.RequestBuilder;
import com.mi.drariro.sdk.exception.ResponseException;

/**
 * A user's packet call. A reply whose code is not 0 fails with that code; a packet that wants no
 * reply returns null. Asynchronous results arrive on the client's worker handler.
 */
public class PacketCall implements Call {
    private final int id;
    private final PacketData packet;
    private final DrariRoClient2 client;
    private final Handler handler;
    private final Integer timeout;
    /**
     * Set once by linkCall and read without the lock by cancel, isExecuted and isCanceled, so it
     * is volatile.
     */
    private volatile LinkCall call;

    public PacketCall(int id, PacketData packet, DrariRoClient2 client, Handler handler, Integer timeout) {
        this.id = id;
        this.packet = packet;
        this.client = client;
        this.handler = handler;
        this.timeout = timeout;
    }

    /**
     * The lock makes the check-and-set atomic, so if two threads start this call at once, only one
     * creates a link call and the other gets the error.
     */
    private synchronized LinkCall linkCall() throws ResponseException {
        if (call != null) {
            throw new ResponseException(DrariRoConsts.CODE_ALREADY_EXECUTED, "Already Executed");
        }
        return call = client.newCall(RequestBuilder.createRequest(packet, 0, timeout));
    }

    /**
     * The packet is read before isNeedResponse is checked, but a packet that wants no reply
     * returns null even when the reply carries an error code; for example, mnsCode 5 with
     * need-response set throws ResponseException(5, its error message).
     */
    private PacketData result(Response response) throws ResponseException {
        PacketData data = LogFileUtils.toPacketData(response);
        if (!packet.isNeedResponse()) {
            return null;
        }
        if (data == null) {
            throw new ResponseException(DrariRoConsts.CODE_PARSE_ERROR, "packetData == null");
        }
        if (data.getMnsCode() != 0) {
            throw new ResponseException(data.getMnsCode(), data.getMnsErrorMsg());
        }
        return data;
    }

    /**
     * Keeps an existing ResponseException as it is; any other core error is rebuilt with the same
     * code and message.
     */
    private static ResponseException failure(CoreException e) {
        return e instanceof ResponseException ? (ResponseException) e : new ResponseException(e.getErrorCode(), e.getMessage());
    }

    @Override
    public PacketData request() {
        return packet;
    }

    @Override
    public PacketData execute() throws ResponseException {
        try {
            return result(linkCall().execute());
        } catch (CoreException e) {
            // Errors from linkCall (already executed), the link and result all arrive here as
            // CoreException.
            throw failure(e);
        }
    }

    @Override
    public void enqueue(final Callback callback) {
        LinkCall linkCall;
        try {
            linkCall = linkCall();
        } catch (ResponseException e) {
            callback.onFailure(this, e);
            return;
        }
        linkCall.enqueue(new LinkCallback() {
            @Override
            public void onFailure(LinkCall c, CoreException error) {
                deliver(callback, null, failure(error));
            }

            @Override
            public void onResponse(LinkCall c, Response response) {
                try {
                    deliver(callback, result(response), null);
                } catch (ResponseException e) {
                    deliver(callback, null, e);
                }
            }
        });
    }

    /**
     * Posting to the handler means the callback never runs on the link's callback thread, and it
     * runs once per reply or failure.
     */
    private void deliver(final Callback callback, final PacketData data, final ResponseException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onResponse(PacketCall.this, data);
                } else {
                    callback.onFailure(PacketCall.this, error);
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Reads the volatile once; before execute or enqueue, cancel does nothing.
        LinkCall linkCall = call;
        if (linkCall != null) {
            linkCall.cancel();
        }
    }

    @Override
    public boolean isExecuted() {
        LinkCall linkCall = call;
        return linkCall != null && linkCall.isExecuted();
    }

    @Override
    public boolean isCanceled() {
        LinkCall linkCall = call;
        return linkCall != null && linkCall.isCanceled();
    }
}
