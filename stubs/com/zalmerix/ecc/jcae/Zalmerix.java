package com.zalmerix.ecc.jcae;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.scheme.ECDSA;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.security.spec.ECRawPublicKeySpec;
import javax.security.spec.F2mParameterSpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * Stand-in for the elliptic-curve JCA provider (the provider itself cannot be had), for verifying
 * only: KeyFactory "ECDSA" (X.509 keys, or a raw point with F2mParameterSpec, whose curve is the
 * named curve of its oid) and Signature "ECDSA" (the ECDSA scheme); BouncyCastle does the work.
 */
public final class Zalmerix extends Provider {

    public Zalmerix() {
        super("Zalmerix", "1.0", "ECDSA verification through BouncyCastle");
        put("KeyFactory.ECDSA", Keys.class.getName());
        put("Signature.ECDSA", Verifier.class.getName());
    }

    /** A public key of this provider: BouncyCastle's EC public key parameters. */
    public static final class EcKey implements PublicKey {
        final ECPublicKeyParameters params;

        EcKey(ECPublicKeyParameters params) {
            this.params = params;
        }

        public String getAlgorithm() {
            return "ECDSA";
        }

        public String getFormat() {
            return null;
        }

        public byte[] getEncoded() {
            return null;
        }
    }

    public static final class Keys extends KeyFactorySpi {
        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            try {
                if (spec instanceof X509EncodedKeySpec) {
                    return new EcKey((ECPublicKeyParameters) PublicKeyFactory.createKey(
                            ((X509EncodedKeySpec) spec).getEncoded()));
                }
                if (spec instanceof ECRawPublicKeySpec
                        && ((ECRawPublicKeySpec) spec).getParams() instanceof F2mParameterSpec) {
                    ECRawPublicKeySpec raw = (ECRawPublicKeySpec) spec;
                    X9ECParameters x9 = ECNamedCurveTable.getByOID(
                            new ASN1ObjectIdentifier(((F2mParameterSpec) raw.getParams()).getOid()));
                    return new EcKey(new ECPublicKeyParameters(x9.getCurve().decodePoint(raw.getEncoded()),
                            new ECDomainParameters(x9)));
                }
            } catch (Exception e) {
                throw new InvalidKeySpecException(e);
            }
            throw new InvalidKeySpecException("unsupported key spec");
        }

        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("verification only");
        }

        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }

        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("not supported");
        }
    }

    public static final class Verifier extends SignatureSpi {
        private final ECDSA ecdsa = new ECDSA();

        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            if (!(publicKey instanceof EcKey)) {
                throw new InvalidKeyException("not a key of this provider");
            }
            ecdsa.init(CryptoTransform.VERIFY, new Object[] {((EcKey) publicKey).params}, null);
        }

        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            throw new InvalidKeyException("verification only");
        }

        protected void engineUpdate(byte b) {
            engineUpdate(new byte[] {b}, 0, 1);
        }

        protected void engineUpdate(byte[] b, int off, int len) {
            ecdsa.transform(b, off, len, null, 0, false);
        }

        protected byte[] engineSign() throws SignatureException {
            throw new SignatureException("verification only");
        }

        protected boolean engineVerify(byte[] sigBytes) {
            return ecdsa.verify(sigBytes, 0, sigBytes.length);
        }

        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException("no parameters");
        }

        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException("no parameters");
        }
    }
}
