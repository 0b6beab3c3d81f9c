/*
 * Payload carrying a byte array. writeTo passes the codec's encodeBytes result and the key to
 * writeBlock, and setData stores the given array reference and returns it.
 */
package com.app.core.block;

import java.io.OutputStream;

public final class BytesPayload extends Payload {
    private byte data[] = null;

    public BytesPayload() {
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encodeBytes(), codec, key);
    }

    public final byte[] setData(byte[] t) {
        data = t;
        return data;
    }

    public final byte[] getData() {
        return data;
    }
}
