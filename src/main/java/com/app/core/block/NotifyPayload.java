/*
 * Holds a server notification decoded from type 65881: a feature name and a text. writeTo sends
 * them through the codec's encode overload for this class.
 */
package com.app.core.block;

/**
 * A server notification (65881) about a feature.
 */
public final class NotifyPayload extends Payload {
    private String name;
    private String payload;

    NotifyPayload(String name, String payload) {
        this.name = name;
        // A null text is stored as "", so getPayload never returns null.
        this.payload = (payload == null) ? "" : payload;
    }

    @Override
    public final void writeTo(java.io.OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encode(this), codec, key);
    }

    public final String getName() {
        return name;
    }

    public final String getPayload() {
        return payload;
    }
}
