/*
 * An immutable pair that DefaultCodec.write copies into a frame at a given offset.
 */
package com.app.core.block;

/**
 * The type and body size of a frame, as the codec writes them into the frame header.
 */
public final class BlockHeader {
    final int type;
    final int size;

    BlockHeader(int type, int size) {
        this.type = type;
        this.size = size;
    }
}
