/*
 * Holds one challenge message of the key handshake: four byte arrays, a key word and a time.
 * Outgoing, writeTo lets the codec's encodeNumbers build the body and writeBlock do the framing,
 * and the body holds only the key, the time and the four arrays. Incoming, decodeNumbers fills
 * only the four arrays. The addWord methods turn int words into four big-endian bytes, and begin
 * and end switch whether addWord fills the first array or the key.
 */
package com.app.core.block;

import java.io.OutputStream;

public final class ChallengePayload extends Payload {
    private byte[] first = null;
    private byte[] second = null;
    private byte[] third = null;
    private byte[] fourth = null;
    private int key = 0;
    private int medium = 0;
    private long time = 0;
    private long huge = 0;
    private int tiny = 0;

    public ChallengePayload() {
    }

    @Override
    public final void writeTo(OutputStream os, int key, PayloadCodec codec) {
        writeBlock(os, codec.encodeNumbers(this), codec, key);
    }

    public final byte[] setFirst(byte[] b) {
        first = b;
        return first;
    }

    public final byte[] setSecond(byte[] b) {
        second = b;
        return second;
    }

    public final byte[] setThird(byte[] b) {
        third = b;
        return third;
    }

    public final byte[] setFourth(byte[] b) {
        fourth = b;
        return fourth;
    }

    public final int setSmall(int a) {
        key = a;
        return key;
    }

    public final int setMedium(int a) {
        medium = a;
        return medium;
    }

    public final long setLarge(long l) {
        time = l;
        return time;
    }

    public final long setHuge(long l) {
        huge = l;
        return huge;
    }

    public final int setTiny(int t) {
        tiny = t;
        return tiny;
    }

    // the words of the key handshake: before begin() addWord sets the key, after it the first word
    private boolean open = false;

    public final void begin() {
        open = true;
    }

    public final void end() {
        open = false;
    }

    /**
     * For example, addWord(7) before begin() sets the key to 7, while after begin() it sets the
     * first array to 00 00 00 07.
     */
    public final void addWord(int w) {
        if (open) {
            setFirst(wordBytes(w));
        }
        else {
            setSmall(w);
        }
    }

    public final void addWord2(int w) {
        setSecond(wordBytes(w));
    }

    public final void addWord3(int w) {
        setThird(wordBytes(w));
    }

    public final void addWord4(int w) {
        setFourth(wordBytes(w));
    }

    /**
     * setTime and setLarge write the same field, which getTime reads back.
     */
    public final long setTime(long t) {
        return setLarge(t);
    }

    public final long getTime() {
        return time;
    }

    public final int getKey() {
        return key;
    }

    public final byte[] getBytes1() {
        return first;
    }

    public final byte[] getBytes2() {
        return second;
    }

    public final byte[] getBytes3() {
        return third;
    }

    public final byte[] getBytes4() {
        return fourth;
    }

    private static byte[] wordBytes(int w) {
        // Exactly four bytes, so fillBytes writes each byte of w once, with no repetition.
        byte[] b = new byte[4];
        CodecUtil.fillBytes(b, 0, 4, w);
        return b;
    }
}
