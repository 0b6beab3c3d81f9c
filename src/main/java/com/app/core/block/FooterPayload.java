package com.app.core.block;

import java.io.OutputStream;

public final class FooterPayload extends SectionPayload {
    @Override
    public final void writeTo(OutputStream os, int dimBlock, PayloadCodec mgr) {
        writeBlock(os, mgr.encodeFooter(), mgr, dimBlock);
    }
}
