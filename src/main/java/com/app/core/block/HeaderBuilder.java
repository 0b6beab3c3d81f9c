/*
 * A reusable outgoing header: reset clears the inherited type and every field, the setters fill
 * them in, and writeTo hands the output of the codec's encode(HeaderBuilder) to writeBlock for
 * framing with the given key.
 */
package com.app.core.block;

import java.io.OutputStream;

/**
 * The header a client opens a connection with; its type is the request (3, or 4 for the second header
 * of the hybrid mode).
 */
public final class HeaderBuilder extends Payload {
    String user;
    String systemId;
    String displayName;
    String hostName;
    int depth;

    /**
     * Call this before reusing the builder, because the setters overwrite only what they set and
     * old values would otherwise be sent again.
     */
    public final void reset() {
        type = 0;
        user = null;
        systemId = null;
        displayName = null;
        hostName = null;
        depth = 0;
    }

    public final void setType(int t) {
        type = t;
    }

    public final void setUser(String u) {
        user = u;
    }

    public final void setSystemId(String s) {
        systemId = s;
    }

    public final void setDisplayName(String d) {
        displayName = d;
    }

    public final void setHostName(String h) {
        hostName = h;
    }

    public final void setDepth(int d) {
        depth = d;
    }

    /**
     * True when the header names a user: under the hybrid mode such a header is sent again over the
     * secure codec.
     */
    public final boolean isEncrypted() {
        // Even an empty user name makes this true, and only null counts as no user.
        return user != null;
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encode(this), codec, key);
    }
}
