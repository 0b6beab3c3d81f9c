/*
 * An immutable holder for a refusal's error code, and only code in this package can build one.
 */
package com.app.core.block;

/**
 * The server refuses the connection (65889) with an error code.
 */
public final class ErrorPayload extends Payload {
    private int code;

    ErrorPayload(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
