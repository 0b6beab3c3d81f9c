package com.app.core.block;

/**
 * A message kind the codec names; it carries nothing this client reads.
 */
public final class ChoicePayload extends Payload {
}
