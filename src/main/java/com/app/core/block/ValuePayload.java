/*
 * Payload with a label, a count limited to 16 bits, a flag byte, a kind byte and a suffix. It is
 * written through the codec's encodeValue and writeBlock, and each setter returns the value it
 * stored.
 */
package com.app.core.block;

import java.io.OutputStream;

public final class ValuePayload extends Payload {
    private String label = null;
    private int count = 0;
    private byte flag = 0;
    private byte kind = 0;
    private String suffix = null;

    public ValuePayload() {
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encodeValue(), codec, key);
    }

    public final String getLabel() {
        return label;
    }

    public final String setLabel(String name) {
        label = name;
        return label;
    }

    public final String setSuffix(String u) {
        suffix = u;
        return suffix;
    }

    public final int getCount() {
        return count;
    }

    // values outside 0..0xFFFF are stored as 0
    public final int setCount(int c) {
        // For example, 70000 and -1 are both stored as 0, while 65535 is kept.
        if (c > 0xFFFF || c < 0) {
            count = 0;
        }
        else {
            count = c;
        }
        return count;
    }

    public final byte setKind(byte t) {
        kind = t;
        return kind;
    }

    public final byte setFlag(byte f) {
        flag = f;
        return flag;
    }
}
