/*
 * Abstract license whose constructor validates key words built from values the subclass supplies.
 * computeKeys folds the key characters into a start value and chains four words through scramble.
 * The constructor then checks, in order, a mirrored half of word 3, a set-bit count against the
 * low 7 bits of word 1, expiry, an unlock bit, and an optional premium check on salt-derived
 * words. It throws LicenseException at the first failure. Because getKey, getChecks and getSalt
 * are called from this constructor, subclass overrides run before the subclass's own fields are
 * initialized. After every check passes, sessions are loaded from HostId, and registerTo hands
 * them on later.
 */
package com.app.core;

import com.app.core.crypto.EcdsaPublicKey;
import com.tellenix.feature.ExpiryDate;

import java.util.Vector;

/**
 * This class represents the base class for a license object<br/>
 * 
 * The constructor checks the key data supplied by the subclass and fails with a LicenseException if it is inconsistent,
 * expired or locked.
 */
public abstract class LicenseBase {
    int[] keyData = null;

    // indicated whether this license has premium features enabled or not
    private boolean premium = false;

    // indicates whether the license is verified or not
    private boolean verified = false;
    // the features loaded when the license is created
    private Vector sessions = null;

    /**
     * Create a new LicenseBase object and check the key data
     */
    public LicenseBase() throws LicenseException {
        String key = getKey();
        int[] keyData = computeKeys(false);

        // Word 3 passes check1 only when its high 16 bits, after the XOR with the constant, equal
        // its low 16 bits.
        int v0 = ((keyData[3] ^ 0xA3EF0000) >> 16) & 0xFFFF;
        int v2 = keyData[3] & 0xFFFF;
        boolean check1 = v2 == v0;

        // check the data in the data array against compromise
        boolean check7 = false;
        if (check1) {
            // The low 7 bits of word 1 hold the expected count. They are cleared in place before
            // counting so they are not counted themselves.
            int total = keyData[1] & 0x7F;
            int count = 0;
            keyData[1] = keyData[1] & 0xFFFFFF80;

            int p = 0;
            int len = keyData[0];
            // The inner loop runs 32 times, so it counts the set bits of each 32-bit word, and the
            // sign extension of the long cast is never reached. For example, words 0x1, 0x80, 0, 0
            // give count 2, which must equal total.
            for (int i = 0; i < 4; i++) {
                long l = (long) keyData[p++];
                // counts the set bits among the low 32 bits
                for (int n = 93; n >= 31; n -= 2) {
                    if ((l & 0x01L) != 0) {
                        ++count;
                    }
                    l = l >> 1;
                }
            }

            check7 = (total == count);
        }

        // If check1 fails, check7 stays false, so both failures raise the same exception.
        if (!check7) {
            throw new LicenseException(-44, 7004);
        }

        // When bit 0x00100000 of word 0 is clear, the low 16 bits of word 3 are taken as the
        // expiry value. This is the same half that check1 compared.
        boolean license_has_expiry = ((keyData[0] & 0x00100000) == 0);
        if (license_has_expiry) {
            int expiry_i = keyData[3] & 0xffff;
            ExpiryDate exp_date = new ExpiryDate(expiry_i);

            if (exp_date.isExpired()) {
                throw new LicenseException(-50, 7005);
            }
        }

        // Bit 0x800 of word 2 must be set, otherwise the license is rejected.
        int unlock = keyData[2] & 0x000000800;

        boolean license_is_unlocked = (unlock == 0x000000800);
        if (!license_is_unlocked) {
            throw new LicenseException(-48, 7006);
        }

        int[] ymmv = getSalt();
        boolean premium_unlock = false;
        // The key "demo" turns on premium without any salt check. For other keys, premium is
        // checked only when both salt values are nonzero; if either is zero, premium stays false
        // and nothing is thrown.
        if (key.equals("demo")) {
            premium = true;
        }
        else {
            if ((ymmv[0] != 0) && (ymmv[1] != 0)) {
                int[] mumy = computeKeys(true);

                // Bytes 1 to 3 of word 1 and bytes 0 to 3 of word 2 are XORed together, and the
                // low 7 bits of the result must equal the low 7 bits of word 1. Byte 0 of word 1
                // is left out because it holds the compared value, and bits above 7 never matter
                // because of the mask.
                int v = 0;
                for (int i = 1; i < 4; i++) {
                    int g = (mumy[1] >> (i << 3));
                    v = v ^ g;
                }
                for (int i = 0; i < 4; i++) {
                    int g = (mumy[2] >> (i << 3));
                    v = v ^ g;
                }
                premium_unlock = ((v & 0x7F) == (mumy[1] & 0x7F));
                if (!premium_unlock) { // not premium unlocked
                    throw new LicenseException(-44, 7007);
                }
                premium = true;
            }
        }
        // This runs only after all checks pass, so a failed constructor never loads sessions.
        sessions = HostId.loadAll();
    }

    /**
     * Return the app key
     * 
     * @return the app key
     */
    public abstract String getKey();

    /**
     * Return the seed value
     * 
     * @return the seed value
     */
    public abstract int[] getSeeds();

    /**
     * Return the check values
     * 
     * @return the check values
     */
    public abstract int[] getChecks();

    /**
     * Return the salt value
     * 
     * @return the salt value
     */
    public abstract int[] getSalt();

    public abstract int getSlots();

    /**
     * Get a page key
     * 
     * @param i index of the page you want to retrieve
     * @return the public key for the corresponding page number
     */
    public abstract EcdsaPublicKey getPage(int i);

    /**
     * Register a host-bound license with the features of this license
     * 
     * @param license the host-bound license
     */
    public final void registerTo(ro.evvono.dvt.flclient.impl.HostBoundLicense license) {
        // Hands on the sessions collection loaded by the constructor; changes to it inside
        // addVerified are seen through getSessions.
        HostId.addVerified(license, sessions);
    }

    /**
     * Whether the license is verified or not
     * 
     * @return true if the license is verified, false otherwise
     */
    public final boolean isVerified() {
        return verified;
    }

    /**
     * Get all the features that this license has
     * 
     * @return all the features that this license has
     */
    final Vector getSessions() {
        return sessions;
    }

    // ==============================================================
    // key functions
    // ==============================================================

    /**
     * Compute the keys from the app key and either the check values or the salt values
     * 
     * @param premium if "false" the check values are used, if "true" the salt values are used
     * @return the computed keys
     */
    private int[] computeKeys(boolean premium) {
        // Word 0 is v in premium mode, otherwise v XOR scramble(src[0]). Each later word i is word
        // i-1 XOR src[i-1] XOR scramble(src[i]). In premium mode src is {0, salt0, salt1, 0}, so
        // word 1 is v XOR scramble(salt0). getChecks must return at least four values and getSalt
        // at least two, or the indexing throws.
        int[] rets = new int[4];
        String key = getKey();

        int[] src_keys;
        if (premium) {
            src_keys = new int[4];
            int[] salt = getSalt();
            src_keys[1] = salt[0];
            src_keys[2] = salt[1];
        }
        else {
            src_keys = getChecks();
        }

        // Each key character is XORed into byte position i % 4, so characters 0 and 4 go into the
        // low byte and character 1 into bits 8 to 15. For "ab", 0x61 goes in at bits 0 to 7 and
        // 0x62 at bits 8 to 15. The compound assignment narrows the long back to int, so bits
        // above 31 are dropped.
        int v = (!premium) ? 0xebe86632 : 0x1bec6235;
        for (int i = 0; i < key.length(); i++) {
            v ^= ((long) key.charAt(i)) << ((i % 4) << 3);
        }

        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                int j = (i - 1);
                rets[i] = rets[j] ^ src_keys[j] ^ scramble(src_keys[i]);
            }
            else if (premium) {
                rets[i] = v;
            }
            else {
                rets[i] = v ^ scramble(src_keys[i]);
            }
        }
        return rets;
    }

    /**
     * Scramble the integer v: each byte has its bits reversed and/or its nibbles swapped, then the bytes are mixed
     * together by XOR
     * 
     * @param v source integer
     * @return scrambled source integer v
     */
    private static int scramble(int v) {
        // The unsigned shift keeps v3 within 0 to 255 even for negative inputs, while v1 and v2
        // are masked.
        int v0 = v & 0xFF;
        int v1 = (v >> 8) & 0xFF;
        int v2 = (v >> 16) & 0xFF;
        int v3 = v >>> 24;
        //
        v0 = rotateNibbles(reverseBits(v0));
        v1 = reverseBits(v1);
        v2 = rotateNibbles(reverseBits(v2));
        // The return packs byte 0 = v0^v1^v2, byte 1 = v1^v2, byte 2 = v2^v3 and byte 3 = v2. Each
        // part is below 256, so the ORed bytes never overlap. For example, scramble(1): v0 becomes
        // reverseBits(1) = 0x80 and then rotateNibbles gives 0x08, the other bytes are 0, so the
        // result is 0x08.
        v3 = rotateNibbles(v3);
        //

        return (v0 ^ v1 ^ v2)
                | ((v1 ^ v2) << 8)
                | ((v2 ^ v3) << 16)
                | (v2 << 24);
    }

    /**
     * Exchange the first 4 bits with the last 4 bits<br/>
     * Ex: given 0110 1001 --> 1001 0110
     * 
     * @param b the integer we want to make the bits rotation
     * @return the integer obtained after the exchange of bits
     */
    private static int rotateNibbles(int b) {
        // Only the low 8 bits of b take part; higher bits are dropped.
        return ((b & 0xF0) >> 4) | ((b & 0x0F) << 4);
    }

    // reverses the order of the low 8 bits
    private static int reverseBits(int v) {
        // For example, 0x01 gives 0x80 and 0xC0 gives 0x03.
        return ((v & 0x80) != 0 ? 0x1 : 0x0)
                | ((v & 0x40) != 0 ? 0x2 : 0x0)
                | ((v & 0x20) != 0 ? 0x4 : 0x0)
                | ((v & 0x10) != 0 ? 0x8 : 0x0)
                | ((v & 0x08) != 0 ? 0x10 : 0x0)
                | ((v & 0x04) != 0 ? 0x20 : 0x0)
                | ((v & 0x02) != 0 ? 0x40 : 0x0)
                | ((v & 0x01) != 0 ? 0x80 : 0x0);
    }
}
