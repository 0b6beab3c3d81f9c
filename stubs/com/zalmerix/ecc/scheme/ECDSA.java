package com.zalmerix.ecc.scheme;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for the elliptic-curve provider's ECDSA scheme (the provider itself cannot be had), for
 * verifying only: a CryptoTransform that hashes the data with SHA-1 and hands the RAW signature
 * (r then s, each the byte length of the curve order) to BouncyCastle's ECDSASigner.
 */
public class ECDSA extends CryptoTransform {
    /**
     * Per thread: cut the hash to the order's byte length instead of its bit length. The two
     * differ only when the order is shorter than the hash and not a whole number of bytes.
     */
    private static final ThreadLocal<Boolean> oldHashTruncate = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private transient Digest digest;
    private transient ECPublicKeyParameters key;

    public ECDSA() {
        super("ECDSA");
    }

    public static void setThreadOldHashTruncate(boolean on) {
        oldHashTruncate.set(on);
    }

    /** Only VERIFY is supported; fields[0] is the BouncyCastle public key. */
    public void init(int mode, Object[] fields, java.util.Random parent) throws IllegalArgumentException {
        if (mode != VERIFY || fields == null || !(fields[0] instanceof ECPublicKeyParameters)) {
            throw new IllegalArgumentException("ECDSA verifies with an EC public key only");
        }
        super.init(mode, fields, parent);
        key = (ECPublicKeyParameters) fields[0];
        digest = getHashMode() == HASH_NONE ? new NullDigest() : new SHA1Digest();
    }

    /** Adds the data to the hash; there is no output until verify. */
    public int transform(byte[] inBuffer, int inOffset, int inLength, byte[] outBuffer, int outOffset, boolean finnal) {
        if (getMode() != VERIFY) {
            throw new IllegalStateException("not initialized");
        }
        digest.update(inBuffer, inOffset, inLength);
        return 0;
    }

    public int outputSize(int inLength, boolean finnal) {
        return 0;
    }

    public boolean verify(byte[] input, int inOffset, int inLength) {
        if (getMode() != VERIFY) {
            throw new IllegalStateException("not initialized");
        }
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        BigInteger n = key.getParameters().getN();
        int bits = n.bitLength();
        int size = (bits + 7) / 8;
        if (inLength != 2 * size) {
            return false;
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(input, inOffset, inOffset + size));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(input, inOffset + size, inOffset + inLength));
        if (oldHashTruncate.get()) {
            // ECDSASigner keeps the leftmost bits of n's length; shifting e mod n left by the
            // surplus bits makes it keep exactly e mod n.
            BigInteger e = new BigInteger(1, Arrays.copyOf(hash, Math.min(size, hash.length))).mod(n);
            hash = BigIntegers.asUnsignedByteArray(size, e.shiftLeft(size * 8 - bits));
        }
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, key);
        return signer.verifySignature(hash, r, s);
    }
}
