package com.app.core.block;

/**
 * Base of the payloads that mark a section of a message.
 */
public abstract class SectionPayload extends Payload {
}
