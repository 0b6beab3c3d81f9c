package com.app.core.block;

import java.io.OutputStream;

/**
 * Represents a simple payload that holds two strings given at construction and a third one set from bytes
 */
public final class NamedPayload extends Payload {
    private String tag;
    private String modelName;
    private String otherSettings;

    public NamedPayload(String tag, String rHW) {
        this.tag = tag;
        this.modelName = rHW;
    }

    public NamedPayload() {
        tag = null;
        modelName = null;
        otherSettings = null;
    }

    @Override
    public final void writeTo(OutputStream os, int dimBlock, PayloadCodec mgr) {
        writeBlock(os, mgr.encode(this), mgr, dimBlock);
    }

    public final String getFirst() {
        return tag;
    }

    public final String getSecond() {
        return modelName;
    }

    public final String getThird() {
        return otherSettings;
    }

    public final void setThird(byte[] buf) {
        String thirdPart = new String(buf);
        this.otherSettings = thirdPart;
    }
}
