/*
 * Fieldless payload; writing passes the codec's encodeEmpty bytes and the key to writeBlock.
 */
package com.app.core.block;

import java.io.OutputStream;

public final class EmptyPayload extends Payload {
    public EmptyPayload() {
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encodeEmpty(), codec, key);
    }
}
