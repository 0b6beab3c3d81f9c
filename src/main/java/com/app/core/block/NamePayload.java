/*
 * Holder for a name string with a getter and setter; the flags field starts at zero.
 */
package com.app.core.block;

public final class NamePayload extends Payload {
    private int flags = 0;
    private String name = null;

    public NamePayload() {
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
