/*
 * Payload with two strings fixed at construction and a third decoded from bytes later. Writing
 * passes the codec's encoding of this object to writeBlock.
 */
package com.app.core.block;

import java.io.OutputStream;

/**
 * Represents a simple payload that holds two strings given at construction and a third one set from bytes
 */
public final class NamedPayload extends Payload {
    private String tag;
    private String code;
    private String sessionId;

    public NamedPayload(String tag, String code) {
        this.tag = tag;
        this.code = code;
    }

    /**
     * All three strings start null here, so a codec reading this object must allow for null
     * values.
     */
    public NamedPayload() {
        tag = null;
        code = null;
        sessionId = null;
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encode(this), codec, key);
    }

    public final String getFirst() {
        return tag;
    }

    public final String getSecond() {
        return code;
    }

    public final String getThird() {
        return sessionId;
    }

    public final void setThird(byte[] buf) {
        // new String(buf) decodes with the platform default charset, so the same bytes can give
        // different text on different machines; a null buf throws NullPointerException.
        this.sessionId = new String(buf);
    }
}
