/*
 * Payload holding one string, written through the codec's encodeText and writeBlock. The text
 * stays null until setText is called.
 */
package com.app.core.block;

import java.io.OutputStream;

/**
 * Payload holding a single text value
 */
public final class TextPayload extends Payload {

    private String text = null;

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encodeText(), codec, key);
    }

    /**
     * get the text stored inside this class
     * 
     * @return the stored text
     */
    public final String getText() {
        return text;
    }

    /**
     * Set the text string
     * 
     * @param t the new text
     * @return the stored text
     */
    public final String setText(String t) {
        // Stores the argument as given, null included, and returns it.
        text = t;
        return text;
    }
}
