package com.app.core.block;

import java.io.OutputStream;

public final class EmptyPayload extends Payload {
    public EmptyPayload() {
    }

    @Override
    public final void writeTo(OutputStream os, int dimBlock, PayloadCodec mgr) {
        writeBlock(os, mgr.encodeEmpty(), mgr, dimBlock);
    }
}
