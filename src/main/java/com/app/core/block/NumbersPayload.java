package com.app.core.block;

import java.io.OutputStream;

public final class NumbersPayload extends Payload {
    private byte[] first = null;
    private byte[] second = null;
    private byte[] third = null;
    private byte[] fourth = null;
    private int small = 0;
    private int medium = 0;
    private long large = 0;
    private long huge = 0;
    private int tiny = 0;

    public NumbersPayload() {
    }

    @Override
    public final void writeTo(OutputStream os, int dimBlock, PayloadCodec mgr) {
        writeBlock(os, mgr.encodeNumbers(), mgr, dimBlock);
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
        small = a;
        return small;
    }

    public final int setMedium(int a) {
        medium = a;
        return medium;
    }

    public final long setLarge(long l) {
        large = l;
        return large;
    }

    public final long setHuge(long l) {
        huge = l;
        return huge;
    }

    public final int setTiny(int t) {
        tiny = t;
        return tiny;
    }
}
