/*
 * Singleton codec: DefaultCodec with its own frame mark and a keyed body scramble.
 */
package com.app.core.block;

/**
 * The secure codec (mode 4): frames marked 0x2f ('/') whose body is XORed with a keystream drawn from
 * the session key (key 0 before the handshake), so the same call scrambles and unscrambles.
 */
public final class SlashCodec extends DefaultCodec {
    private static final SlashCodec INSTANCE = new SlashCodec();

    private SlashCodec() {
    }

    public static PayloadCodec getInstance() {
        return INSTANCE;
    }

    @Override
    protected byte mark() {
        return 0x2f;
    }

    @Override
    public void scramble(byte[] data, int key) {
        int s = key ^ 0x5bd1e995;
        // The loop starts at HEADER_SIZE so the header stays plain for choosing the codec and
        // size; each body byte is XORed with bits 16 to 23 of the state after one step, and int
        // overflow simply wraps.
        for (int i = Payload.HEADER_SIZE; i < data.length; i++) {
            s = s * 1103515245 + 12345;
            data[i] ^= (byte) (s >>> 16);
        }
    }
}
