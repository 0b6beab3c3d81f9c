/*
 * Payload that collects strings in a vector created by the constructor, so addItem never meets a
 * null vector. It returns the added string, and writing uses encodeList.
 */
package com.app.core.block;

import java.io.OutputStream;
import java.util.Vector;

public final class ListPayload extends Payload {
    private Vector items = null;

    public ListPayload() {
        items = new Vector();
    }

    public final String addItem(String i) {
        items.add(i);
        return i;
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encodeList(), codec, key);
    }
}
