/*
 * Payload with four strings, a kind and three sizes. The constructor sets feature, version, count
 * and code, while the identifier, note and sizes are filled later through setters. Writing passes
 * the codec's encoding of this object to writeBlock, so the codec reads the values through the
 * getters.
 */
package com.app.core.block;

import java.io.OutputStream;

/**
 * Payload holding four strings, a kind, three sizes and a note
 */
public final class RecordPayload extends Payload {
    private String first;
    private String second;
    private int kind;
    private String fourth;
    private String id;
    private int dim;
    private int width;
    private int height;
    private String note;

    /**
     * Create a new RecordPayload object
     */
    public RecordPayload(final String feature, final String version, final int count, final String code) {
        // The parameters map to fields as follows: feature to first, version to second, count to
        // kind and code to fourth. The third string and the note start null, and the sizes start
        // at zero.
        this.first = feature;
        this.second = version;
        this.kind = count;
        this.fourth = code;
        this.id = null;
        this.dim = 0;
        this.height = 0;
        this.width = 0;
        this.note = null;
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encode(this), codec, key);
    }

    public final String getFirst() {
        return first;
    }

    public final String getNote() {
        return note;
    }

    public final String setNote(String n) {
        note = n;
        return note;
    }

    public final String getSecond() {
        return second;
    }

    public final String getThird() {
        return id;
    }

    public final void setThird(byte[] buf) {
        // The bytes are decoded with the platform default charset; a null buf throws
        // NullPointerException.
        this.id = new String(buf);
    }

    public final String getFourth() {
        return fourth;
    }

    public final int getKind() {
        return kind;
    }

    public final int getSize() {
        return dim;
    }

    public final int setSize(int s) {
        // This setter and the others store their argument unchanged and return it.
        dim = s;
        return dim;
    }

    public final int getWidth() {
        return width;
    }

    public final int setWidth(int w) {
        width = w;
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int setHeight(int w) {
        height = w;
        return height;
    }
}
