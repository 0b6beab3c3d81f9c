/*
 * Section payload whose writeTo passes the codec's encodeFooter bytes and the key to writeBlock.
 */
package com.app.core.block;

import java.io.OutputStream;

public final class FooterPayload extends SectionPayload {
    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encodeFooter(), codec, key);
    }
}
