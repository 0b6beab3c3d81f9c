/*
 * Rebuilds raw public key bytes from a hexadecimal string by undoing a per-byte mask keyed on a
 * second string, then exposes them through the PublicKey accessors.
 */
package com.app.core.crypto;

import java.math.BigInteger;
import java.security.PublicKey;

final public class EcdsaPublicKey implements PublicKey {
    private byte[] encodedKey;

    public EcdsaPublicKey(String keystore, String pubKey) {
        // toByteArray gives two's complement, so a hex value with its top bit set gains a leading
        // zero byte, and that byte is unmasked too.
        encodedKey = (new BigInteger(pubKey, 16)).toByteArray();

        // unmask the key bytes with the bytes of the given string
        int keyIndex = 0;
        for (int i = 0; i < encodedKey.length; i++) {
            // Even indices subtract, odd multiples of three XOR, and other odd indices add. For
            // example, index 3 XORs and index 5 adds.
            if ((i % 2) == 0) {
                encodedKey[i] -= keystore.getBytes()[keyIndex];
            } else if ((i % 3) == 0) {
                encodedKey[i] ^= keystore.getBytes()[keyIndex];
            } else {
                encodedKey[i] += keystore.getBytes()[keyIndex];
            }
            keyIndex += 1;
            if (keyIndex >= keystore.getBytes().length) keyIndex = 0;
        }
    }

    public final String getAlgorithm() {
        return "ECDSA";
    }

    public final byte[] getEncoded() {
        return encodedKey;
    }

    public final String getFormat() {
        return "RAW";
    }
}
