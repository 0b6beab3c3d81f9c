package javax.security.spec;

import java.security.spec.KeySpec;

/**
 * Stand-in for the elliptic-curve provider's raw public key spec (the provider itself cannot be
 * had): an encoded curve point with the parameters of its curve.
 */
public class ECRawPublicKeySpec implements KeySpec {
    private final byte[] encoded;
    private final ECParameterSpec params;

    public ECRawPublicKeySpec(byte[] encoded, ECParameterSpec params) {
        this.encoded = encoded;
        this.params = params;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public ECParameterSpec getParams() {
        return params;
    }
}
