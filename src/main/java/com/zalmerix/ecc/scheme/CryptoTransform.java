package com.zalmerix.ecc.scheme;

import com.zalmerix.ecc.system.SystemConfig;

/**
 * State is copied field by field in the copy constructor and written by hand in
 * writeObject/readObject. A new field must be added to all three.
 */
public abstract class CryptoTransform implements java.io.Serializable {
    /**
     * Fixed so that stored serialized forms stay readable after class changes.
     */
    private static final long serialVersionUID = 3116024283635909639L;

    /**
     * Represents an uninitialized state.
     */
    public static final int UNINIT = 0;

    /**
     * Signature generation state.
     */
    public static final int SIGN = 1;

    /**
     * Signature verification state.
     */
    public static final int VERIFY = 2;

    /**
     * Represents an encryption state.
     */
    public static final int ENCRYPT = 3;

    /**
     * Represents a value used for decryption state.
     */
    public static final int DECRYPT = 4;

    /**
     * Represents the key generation state.
     */
    public static final int GENKEY = 5;

    /**
     * Represents a signing state with no hashing on the original message.
     */
    public static final int RAW = 6;

    /**
     * Represents a value used for key derivation.
     */
    public static final int KDF = 7;

    /**
     * Server ECQV operation.
     */
    public static final int ECQV_SERVER = 8;

    /**
     * Certificate authority ECQV operation.
     */
    public static final int ECQV_CA = 9;

    /**
     * User ECQV operation
     */
    public static final int ECQV_USER = 10;

    public static final Class TYPE;

    static {
        try {
            // A failed lookup throws from the static initializer, so first use of the class fails
            // with ExceptionInInitializerError.
            TYPE = Class.forName("com.zalmerix.ecc.scheme.CryptoTransform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * g is the random source, h the mode returned by getMode, and i the name returned by
     * getAlgorithm. reset clears g and h.
     */
    protected java.util.Random g = null;
    protected int h = UNINIT;
    protected String i = null;

    /**
     * Use the global hash setting of the {@link SystemConfig} instance.
     * This is the default value.
     */
    public static final int HASH_GLOBAL = 0;

    /**
     * Setting for no hashing. The incoming data to be signed is assumed to
     * be hashed already.
     */
    public static final int HASH_NONE = 1;

    /**
     * Setting for hashing on the incoming data using the algorithm
     * indicated with the transform instance.
     */
    public static final int HASH_ALG = 2;

    /**
     * HASH_GLOBAL here defers to SystemConfig in getHashMode. It is changed only through
     * setHashMode.
     */
    private int hashMode = HASH_GLOBAL;

    private static boolean failVerifyOpResult = false;

    protected int j;
    /**
     * Keeps the full-size buffer from the last four-argument transform, before trimming. It is
     * serialized but not copied by the copy constructor.
     */
    private byte[] lastOutput;

    /**
     * The copy shares the same Random object as the source.
     */
    protected CryptoTransform(CryptoTransform other) {
        g = other.g;
        h = other.h;
        i = other.i;
        hashMode = other.hashMode;
        j = other.j;
    }

    /**
     * Conformance is read from SystemConfig once, so later config changes do not reach this
     * instance.
     */
    protected CryptoTransform(String algorithm) {
        i = algorithm;
        j = SystemConfig.getConfig().getConformance();
    }

    /**
     * Sets the conformance level. This value will set the conformance
     * level for the operation. The conformance will pick up a default
     * configuration value from the default SystemConfig instance.
     * @param param conformance level
     */
    public void setConformance(int param) {
        j = param;
    }

    /**
     * Gets the conformance level. This method will retrieve the
     * conformance level.
     * @return integer value of the conform level
     */
    public int getConformance() {
        return j;
    }

    /**
     * Gets the hash mode. This method will return the current value of the instance value or the default
     * conversion setting in the {@link SystemConfig} instance.
     * @return integer value for the hash mode
     * @see #HASH_GLOBAL
     * @see #HASH_ALG
     * @see #HASH_NONE
     */
    public int getHashMode() {
        // Only a per-instance HASH_GLOBAL consults the config. Type 17 gives HASH_ALG, 18 gives
        // HASH_NONE, and any other value returns HASH_GLOBAL itself.
        if (hashMode == HASH_GLOBAL) {
            switch(SystemConfig.getConfig().getHashType()) {
                case 17:
                    return HASH_ALG;
                case 18:
                    return HASH_NONE;
                default:
                    break;
            }
        }
        return hashMode;
    }

    /**
     * Sets the hash mode. The new value will only be updated for this instance. This is an optional setting.
     * This value defaults to 0 which indicates that the global setting should be used.
     *
     * @param param integer value for the hash mode
     * @throws IllegalArgumentException if param is not in the list of possible values.
     * @see #HASH_GLOBAL
     * @see #HASH_ALG
     * @see #HASH_NONE
     */
    public void setHashMode(int param) throws IllegalArgumentException {
        // Any value other than 0, 1 or 2 leaves the current mode unchanged and throws.
        switch(param) {
            case HASH_GLOBAL:
            case HASH_NONE:
            case HASH_ALG:
                hashMode = param;
                break;
            default:
                throw new IllegalArgumentException("Invalid hash mode");
        }
    }

    /**
     * Resets this object. The mode is set back to uninitialized and
     * the random source is discarded.
     */
    public void reset() {
        // Conformance and hash mode survive a reset.
        h = UNINIT;
        g = null;
    }

    /**
     * Initializes this object with the mode and random source to use
     * for future operations.
     *
     * @param mode   integer value for the intended mode of this object
     * @param fields prepared fields for use in the transform
     * @param parent random source to use for the transform
     */
    public void init(int mode, Object[] fields, java.util.Random parent)
            throws IllegalArgumentException {
        // The mode is stored without checking, and fields are ignored at this level.
        h = mode;
        g = parent;
    }

    /**
     * Transforms the byte buffer data as per the currently initialized mode.
     *
     * @param inBuffer  the buffer to be transformed
     * @param inOffset  the initial offset of the buffer to be used in transform.
     * @param inLength  is the length of the buffer to be transformed.
     * @param outBuffer the byte buffer to have the result of
     *                  the transformation placed into.
     * @param outOffset is the offset of the output buffer to start the transformed data.
     * @param finnal    indicates whether this operation is the final of longer overall transformation operation.
     * @return the actual size of the output data.
     * @throws IllegalArgumentException if an unrecoverable error occurs due to parameter limitations.
     */
    public abstract int transform(byte[] inBuffer, int inOffset, int inLength, byte[] outBuffer, int outOffset, boolean finnal) throws IllegalArgumentException, IllegalStateException;

    /**
     * With outputSize 64 and 40 bytes written, a 40-byte copy is returned. When outputSize is 0 or
     * less, the transform still runs with a null output buffer and null is returned.
     */
    public byte[] transform(byte[] inBuffer, int inOffset, int inLength, boolean finnal) throws IllegalArgumentException, IllegalStateException {
        byte[] output = null;
        int outputLength = outputSize(inLength, finnal);
        if (outputLength > 0) {
            lastOutput = new byte[outputLength];
            outputLength = transform(inBuffer, inOffset, inLength, lastOutput, 0, finnal);
            output = lastOutput;
            if (outputLength < lastOutput.length) {
                byte[] swap = new byte[outputLength];
                System.arraycopy(lastOutput, 0, swap, 0, outputLength);
                output = swap;
            }
        } else {
            transform(inBuffer, inOffset, inLength, null, 0, finnal);
        }
        return output;
    }

    /**
     * Returns the byte array or null from the four-argument transform.
     */
    public Object transformToObject(byte[] inBuffer, int inOffset, int inLength, boolean finnal) throws IllegalArgumentException, IllegalStateException {
        return transform(inBuffer, inOffset, inLength, finnal);
    }

    /**
     * Retrieves the input size of the internal buffer.
     *
     * @return integer value for
     * the size of the internal buffer.
     */
    public int inputSize() {
        return 0;
    }

    public abstract int outputSize(int inLength, boolean finnal) throws IllegalStateException;

    public boolean hasInterData() {
        return false;
    }

    /**
     * Indicates this transform supports interrupted operation.
     * @return boolean value to indicate if this transform supports interrupted operation.
     */
    public boolean isIncremental() {
        return true;
    }

    /**
     * Retrieves the name of the cryptographic algorithm.
     *
     * @return the name of the method for the transform
     */
    public String getAlgorithm() {
        return i;
    }

    /**
     * Retrieves the set mode of this object.
     *
     * @return The mode value set by the init() method.
     */
    public int getMode() {
        return h;
    }

    /* Verification */

    public boolean isVerifiable() {
        // Defaults for transforms that do not verify: isVerifiable and verify answer false.
        return false;
    }

    public boolean verify(byte[] input, int inOffset, int inLength) {
        return false;
    }

    /**
     * Default hooks accept every input by returning true.
     */
    protected boolean a(byte[] inBuffer, int inOffset, int inLength, byte[] outBuffer, int dataOffset, boolean finnal, int dataLength) {
        return true;
    }

    protected boolean a(byte[] inBuffer, int inOffset, int inLength, boolean finnal, byte[] testBuffer) {
        return true;
    }

    protected boolean a(byte[] inBuffer, int inOffset, int inLength, boolean finnal, Object data) {
        return true;
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not supported by this object");
    }

    protected final boolean g() {
        return failVerifyOpResult;
    }

    /**
     * Write order g, h, i, hashMode, j, lastOutput must match readObject exactly. Ints are boxed as Integer.
     */
    private void writeObject(java.io.ObjectOutputStream out)
            throws java.io.IOException {
        out.writeObject(g);
        out.writeObject(new Integer(h));
        out.writeObject(i);
        out.writeObject(new Integer(hashMode));
        out.writeObject(new Integer(j));
        out.writeObject(lastOutput);
    }

    private void readObject(java.io.ObjectInputStream in)
            throws java.io.IOException, java.lang.ClassNotFoundException {
        g = (java.util.Random)(in.readObject());
        h = ((Integer)(in.readObject())).intValue();
        i = (String)(in.readObject());
        hashMode = ((Integer)(in.readObject())).intValue();
        j = ((Integer)(in.readObject())).intValue();
        lastOutput = (byte[])(in.readObject());
    }
}
