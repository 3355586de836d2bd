/*
 * Holds one received reply: the sequence id, header and body bytes, and whether a reply was
 * actually received. The arrays are stored and returned as given, without copying.
 */
package com.mi.drariro.core;

public class Response {
    private final String seqId;
    private final byte[] head;
    private final byte[] body;
    private final boolean hasResponse;

    public Response(String seqId, byte[] head, byte[] body, boolean hasResponse) {
        this.seqId = seqId;
        this.head = head;
        this.body = body;
        this.hasResponse = hasResponse;
    }

    public byte[] getBody() {
        return body;
    }

    public byte[] getHead() {
        return head;
    }

    public String getSeqId() {
        return seqId;
    }

    public boolean hasResponse() {
        return hasResponse;
    }
}
