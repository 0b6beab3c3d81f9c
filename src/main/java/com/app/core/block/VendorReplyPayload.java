/*
 * Outgoing frame carrying a family number and a host id text; writeTo passes this object to the
 * codec's encode overload, which can read the package-visible fields.
 */
package com.app.core.block;

import java.io.OutputStream;

/**
 * The client's answer to a VendorQuery: the host id of that kind, or "NOMORE".
 */
public final class VendorReplyPayload extends Payload {
    final int family;
    final String value;

    public VendorReplyPayload(int family, String value) {
        this.family = family;
        this.value = value;
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encode(this), codec, key);
    }
}
