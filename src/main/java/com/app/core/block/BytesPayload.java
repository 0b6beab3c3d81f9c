package com.app.core.block;

import java.io.OutputStream;

public final class BytesPayload extends Payload {
    private byte bites[] = null;

    public BytesPayload() {
    }

    @Override
    public final void writeTo(OutputStream os, int dimBlock, PayloadCodec mgr) {
        writeBlock(os, mgr.encodeBytes(), mgr, dimBlock);
    }

    public final byte[] setData(byte[] t) {
        bites = t;
        return bites;
    }

    public final byte[] getData() {
        return bites;
    }
}
