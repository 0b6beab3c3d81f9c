/*
 * Payload with a tag, a value and a kind byte that the constructor derives from the value. Writing
 * passes the codec's encoding of this object to writeBlock.
 */
package com.app.core.block;

import com.app.core.LicenseException;

import java.io.OutputStream;

/**
 * 
 * Represents a simple payload that will hold two strings and a byte
 * 
 */
public final class TaggedPayload extends Payload {
    private String tag;
    private String _value;
    private byte kind;

    public TaggedPayload(String tag, String value) throws LicenseException {
        // A null tag or value throws before any field is set.
        if ((tag == null) || (value == null)) {
            throw new LicenseException(-506, 1007);
        }
        this.tag = tag;
        this._value = value;
        // The value "P=abc" gives kind 0x6b and "abc" gives 0x74. The no-argument constructor uses
        // 0x6c with tag "1" and a null value.
        if (value.startsWith("P=")) {
            kind = 0x6b;
        }
        else {
            kind = 0x74;
        }
    }

    public TaggedPayload() {
        tag = "1";
        _value = null;
        kind = 0x6c;
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encode(this), codec, key);
    }

    public final String getTag() {
        return tag;
    }

    public final String getValue() {
        return _value;
    }

    public final byte getKind() {
        return kind;
    }
}
