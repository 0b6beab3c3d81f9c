package com.app.core.block;

/**
 * The server's keep-alive (65557); it carries nothing.
 */
public final class KeepAlivePayload extends Payload {
}
