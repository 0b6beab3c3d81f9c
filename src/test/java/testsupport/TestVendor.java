/*
 * Builds vendor managers and signed licence lines for the tests without any vendor key files.
 * manager creates a Vendor through Objenesis, fills LicenseBase's private sessions with
 * HostId.loadAll, generates a key pair on the curve picked by the code, and stores the masked
 * public key as the page for that slot. sign parses a line with the same manager, takes Feature's
 * buildSigningData for the last entry, hashes it with SHA-1 and appends the ECDSA signature as
 * SIGN2. A manager passed to sign must come from manager, because it is cast to Vendor to reach
 * the private key.
 */
package testsupport;

import com.app.core.HostId;
import com.app.core.LicenseBase;
import com.app.core.crypto.EcdsaPublicKey;
import com.tellenix.feature.Feature;
import com.tellenix.feature.LicenseFile;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.objenesis.ObjenesisStd;
import ro.evvono.dvt.flclient.impl.LicenseManager;

/**
 * Test vendor: a LicenseManager made without LicenseBase's constructor, holding a throwaway key
 * pair made at run time (curve code 2 sect113r1, 3 sect163k1, 4 sect239k1), and a signer for
 * licence lines over the project's own signing data.
 */
public final class TestVendor {
    /**
     * The same keystore text masks the public key bytes here and is handed to EcdsaPublicKey,
     * which unmasks them.
     */
    private static final String KEYSTORE = "testvendor";

    static final class Vendor extends LicenseManager {
        String name;
        /**
         * The curve code is both the slot count and the only slot index that getPage answers.
         */
        int curveCode;
        EcdsaPublicKey page;
        ECPrivateKeyParameters priv;

        public String getKey() { return name; }
        public int[] getSeeds() { return new int[4]; }
        public int[] getChecks() { return new int[4]; }
        public int[] getSalt() { return new int[4]; }
        public int getSlots() { return curveCode; }
        /**
         * Only the slot equal to the curve code has a key, and getSlots returns that same code;
         * for example, code 3 gives three slots with the key in slot 3.
         */
        public EcdsaPublicKey getPage(int i) { return i == curveCode ? page : null; }
    }

    public static LicenseManager manager(String vendorName) {
        // Curve code 3 is the default.
        return manager(vendorName, 3);
    }

    public static LicenseManager manager(String vendorName, int curveCode) {
        try {
            // Objenesis creates the object without running any constructor, so LicenseManager's
            // construction checks never run and the fields those constructors would set are filled
            // by hand below.
            Vendor v = new ObjenesisStd().newInstance(Vendor.class);
            v.name = vendorName;
            v.curveCode = curveCode;
            Method loadAll = HostId.class.getDeclaredMethod("loadAll");
            loadAll.setAccessible(true);
            Field sessions = LicenseBase.class.getDeclaredField("sessions");
            sessions.setAccessible(true);
            // sessions is set by hand because skipping the constructors leaves it null.
            sessions.set(v, loadAll.invoke(null));
            // Codes 2 and 4 each pick their own curve, and every other code, including 3 and
            // unknown ones such as 7, falls to the last OID, so a key is always made.
            String oid = curveCode == 2 ? "1.3.132.0.4" : curveCode == 4 ? "1.3.132.0.3" : "1.3.132.0.1";
            ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(oid);
            ECKeyPairGenerator gen = new ECKeyPairGenerator();
            gen.init(new ECKeyGenerationParameters(
                    new ECNamedDomainParameters(id, ECNamedCurveTable.getByOID(id)), new SecureRandom()));
            AsymmetricCipherKeyPair kp = gen.generateKeyPair();
            ECPublicKeyParameters pub = (ECPublicKeyParameters) kp.getPublic();
            v.priv = (ECPrivateKeyParameters) kp.getPrivate();
            // Code 2 stores the compressed point alone, while the other codes store a DER-encoded
            // SubjectPublicKeyInfo.
            byte[] key = curveCode == 2 ? pub.getQ().getEncoded(true)
                    : SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pub).getEncoded();
            // EcdsaPublicKey unmasks its hex with the keystore bytes; mask ours the inverse way.
            byte[] ks = KEYSTORE.getBytes();
            for (int i = 0; i < key.length; i++) {
                byte k = ks[i % ks.length];
                // Each byte is masked by its position: even indexes add the keystore byte, odd
                // multiples of 3 XOR it, and the remaining odd indexes subtract it, so i = 0, 3
                // and 5 get add, XOR and subtract.
                key[i] = (byte) (i % 2 == 0 ? key[i] + k : i % 3 == 0 ? key[i] ^ k : key[i] - k);
            }
            v.page = new EcdsaPublicKey(KEYSTORE, new BigInteger(key).toString(16));
            return v;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns line with SIGN2="hex" appended: the vendor's ECDSA (SHA-1, r then s) over what
     * Feature.buildSigningData gives for the last line of the text, parsed with manager. Lines
     * before it (e.g. SERVER lines, signed for counted features) are only context.
     */
    public static String sign(String line, LicenseManager manager) {
        try {
            Vendor v = (Vendor) manager;
            // Parsing with the same manager makes the signing data match what verification
            // rebuilds; any parse error is rethrown as a RuntimeException.
            LicenseFile file = new LicenseFile(new StringReader(line), "test.lic", v);
            if (!file.getErrors().isEmpty()) {
                throw (RuntimeException) file.getErrors().getFirst();
            }
            Field entries = LicenseFile.class.getDeclaredField("entries");
            entries.setAccessible(true);
            // entries is LicenseFile's private list of parsed lines; the last one is the line
            // being signed, and earlier ones such as SERVER and VENDOR lines are context.
            ArrayList list = (ArrayList) entries.get(file);
            Method build = Feature.class.getDeclaredMethod("buildSigningData");
            build.setAccessible(true);
            byte[] data = (byte[]) build.invoke(list.get(list.size() - 1));
            byte[] hash = new byte[20];
            SHA1Digest sha1 = new SHA1Digest();
            sha1.update(data, 0, data.length);
            sha1.doFinal(hash, 0);
            BigInteger n = v.priv.getParameters().getN();
            // size is n's length in whole bytes, so a 163-bit n gives (163 + 7) / 8 = 21.
            int bits = n.bitLength(), size = (bits + 7) / 8;
            if (v.curveCode == 2) {
                // Code 2 verifies with the old truncation (hash cut to n's byte length), shifted
                // so that ECDSASigner's own truncation keeps exactly e mod n.
                BigInteger e = new BigInteger(1, Arrays.copyOf(hash, size)).mod(n);
                // With bits = 163 and size = 21 the shift is 5 bits, and ECDSASigner shifts a
                // 168-bit message right by those same 5 bits, which recovers e.
                hash = BigIntegers.asUnsignedByteArray(size, e.shiftLeft(size * 8 - bits));
            }
            ECDSASigner signer = new ECDSASigner();
            signer.init(true, v.priv);
            // ECDSASigner picks a random k, so signing the same line twice gives different
            // signatures.
            BigInteger[] rs = signer.generateSignature(hash);
            // r and s are each padded to size bytes, so the hex is always 4 × size characters
            // long, with r first.
            String sig = Hex.toHexString(BigIntegers.asUnsignedByteArray(size, rs[0]))
                    + Hex.toHexString(BigIntegers.asUnsignedByteArray(size, rs[1]));
            // Trailing whitespace is stripped so the quoted, upper-case signature joins the same
            // line.
            return line.stripTrailing() + " SIGN2=\"" + sig.toUpperCase() + "\"";
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
