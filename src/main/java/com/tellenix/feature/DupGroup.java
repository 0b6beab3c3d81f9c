/*
 * Immutable holder of an attribute value; getSpec and toString return the stored text unchanged,
 * including null when constructed with null.
 */
package com.tellenix.feature;

/**
 * The value of a DUP_GROUP or SUITE_DUP_GROUP attribute, kept as written.
 */
public final class DupGroup {
    private final String spec;

    public DupGroup(String spec) {
        this.spec = spec;
    }

    /** @return the value as written on the line, which is what the signature covers */
    public final String getSpec() {
        return spec;
    }

    @Override
    public final String toString() {
        return spec;
    }
}
