/*
 * A plain holder that decodeVersion fills directly through its package-private fields; the getters
 * give read-only access, and a bare acknowledgement leaves everything zero or null.
 */
package com.app.core.block;

/**
 * The server's acknowledgement (65561); answering a header it names the codec mode, the server's
 * version, revision and host id.
 */
public final class HandshakePayload extends Payload {
    byte mode;
    int version;
    int revision;
    String serverHostId;

    public final byte getMode() {
        return mode;
    }

    public final int getVersion() {
        return version;
    }

    public final int getRevision() {
        return revision;
    }

    public final String getServerHostId() {
        return serverHostId;
    }
}
