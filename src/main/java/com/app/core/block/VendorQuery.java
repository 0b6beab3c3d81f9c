/*
 * Incoming request built by the codec in this package for type 65567; family and index are fixed
 * at construction and only read afterwards.
 */
package com.app.core.block;

/**
 * The server asks (65567) for this machine's index-th host id of a kind (family).
 */
public final class VendorQuery extends Payload {
    private int family;
    private int index;

    VendorQuery(int family, int index) {
        this.family = family;
        this.index = index;
    }

    public final int getFamily() {
        return family;
    }

    public final int getIndex() {
        return index;
    }
}
