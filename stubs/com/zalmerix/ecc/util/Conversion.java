package com.zalmerix.ecc.util;

import java.util.HexFormat;

/**
 * Stand-in for the elliptic-curve provider's conversion helpers (the provider itself cannot be
 * had). Called members only.
 */
public final class Conversion {

    /** Hex string to octet string; an odd length is read with a leading zero nibble. */
    public static byte[] HexString2OS(String hex) {
        return HexFormat.of().parseHex(hex.length() % 2 == 0 ? hex : "0" + hex);
    }
}
