/*
 * Payload holding one int, written through the codec's encodeInt and writeBlock; setNumber stores
 * its argument and returns it.
 */
package com.app.core.block;

import java.io.OutputStream;

public final class IntPayload extends Payload {
    private int number = 0;

    public IntPayload() {
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encodeInt(), codec, key);
    }

    public final int getNumber() {
        return number;
    }

    public final int setNumber(int c) {
        number = c;
        return number;
    }
}
