/*
 * Non-instantiable factory whose createCodec returns the one shared SlashCodec instance on every
 * call.
 */
package com.app.core.block;

/**
 * Gives the secure codec (mode 4, see SlashCodec).
 */
public final class SecureCodec {
    private SecureCodec() {
    }

    public static PayloadCodec createCodec() {
        return SlashCodec.getInstance();
    }
}
