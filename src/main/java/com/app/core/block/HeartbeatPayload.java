package com.app.core.block;

/**
 * The client's heartbeat: a message with an empty body.
 */
public final class HeartbeatPayload extends Payload {
}
