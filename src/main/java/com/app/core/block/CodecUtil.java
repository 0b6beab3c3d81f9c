/*
 * Static helpers: createCodec returns the shared DefaultCodec, mixWord and unmixWord form a
 * reversible xor-and-rotate pair, and fillBytes and rotateBytes pack and shift bytes.
 */
package com.app.core.block;

/**
 * Gives the plain codec (mode 3) and the word helpers of the key handshake.
 */
public final class CodecUtil {
    private CodecUtil() {
    }

    public static PayloadCodec createCodec() {
        return DefaultCodec.getInstance();
    }

    /** Hides a word under a key; unmixWord undoes it. */
    public static int mixWord(int word, int key) {
        // Only the key's low five bits set the rotation, so key 33 rotates by 1.
        return Integer.rotateLeft(word ^ key, key & 31);
    }

    /** Reads a mixed word from its first four bytes (big-endian) and unmixes it with the key. */
    public static int unmixWord(byte[] b, int key) {
        int w = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
        // The steps of mixWord run in reverse order here: rotate right first, then xor.
        return Integer.rotateRight(w, key & 31) ^ key;
    }

    /** Fills len bytes from off with the word's bytes (big-endian), repeated. */
    public static void fillBytes(byte[] b, int off, int len, int word) {
        for (int i = 0; i < len; i++) {
            // i % 4 repeats the word, so len 6 with word 0x01020304 gives 01 02 03 04 01 02.
            b[off + i] = (byte) (word >>> (24 - 8 * (i % 4)));
        }
    }

    /** Rotates the bytes left, in place, by n positions (a negative n rotates right). */
    public static void rotateBytes(byte[] b, int n) {
        if (b.length == 0) {
            return;
        }
        // floorMod brings a negative n into range, so with length 4 and n -1 the result is 3,
        // which is one step right.
        int r = Math.floorMod(n, b.length);
        // A copy is needed because every byte is read and overwritten within the same array.
        byte[] t = b.clone();
        for (int i = 0; i < b.length; i++) {
            b[i] = t[(i + r) % b.length];
        }
    }
}
