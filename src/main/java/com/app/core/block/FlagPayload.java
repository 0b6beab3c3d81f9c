/*
 * Payload with a label, a kind byte and a length. Writing passes the codec's encoding of this
 * object to writeBlock, so the codec reads the values through the getters.
 */
package com.app.core.block;

import java.io.OutputStream;

public final class FlagPayload extends Payload {
    private String label = null;
    private byte kind = 0x01;
    private int len = 0;

    public FlagPayload() {
        // Resets kind to 1 and length to 0, the same values the field initializers give.
        kind = 0x01;
        len = 0;
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encode(this), codec, key);
    }

    public final String getLabel() {
        return label;
    }

    public final byte getKind() {
        return kind;
    }

    public final int getLength() {
        return len;
    }

    // labels longer than 255 characters are truncated
    public final String setLabel(String name) {
        // A 300-character name is stored as its first 255 characters; a null name throws
        // NullPointerException.
        if (name.length() > 255) {
            label = name.substring(0, 255);
        }
        else {
            label = name;
        }
        return label;
    }
}
