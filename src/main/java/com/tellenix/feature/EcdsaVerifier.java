package com.tellenix.feature;

import com.app.core.LicenseBase;
import com.app.core.LicenseException;
import com.zalmerix.ecc.jcae.Zalmerix;
import com.zalmerix.ecc.scheme.ECDSA;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.ecc.util.Conversion;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.security.spec.ECRawPublicKeySpec;
import javax.security.spec.F2mParameterSpec;

// ECDSA signature verifier using the Zalmerix provider.
public final class EcdsaVerifier {

    /**
     * Name of the registered provider, or null when none is registered. The finally block clears
     * it, so each call normally adds a fresh provider.
     */
    private static String providerName = null;

    // Verifies the signature over data with the owner's public key for the curve code (2, 3 or 4).
    public static boolean verify(final byte[] data, final byte[] signature,
                                 final LicenseBase owner, final int curveCode) {

        System.setProperty("JDK_1_3_Compatibility", "YES");

        // Register the ECC provider if necessary.
        if (providerName == null) {
            final Zalmerix zalmerix = new Zalmerix();
            Security.addProvider(zalmerix);
            providerName = zalmerix.getName();
        }
        // Reached only when the provider reports a null name. Without a name, the Signature lookup
        // and the removal below cannot refer to it.
        if (providerName == null) {
            throw new LicenseException(-514, 4026);
        }

        // Set up the config.
        final SystemConfig sc = SystemConfig.getConfig();
        sc.setConformance(16);
        sc.setPtCompression(2);
        sc.setFormat(10);

        // Curve code 2 sets no named curve here; its curve parameters are passed explicitly when
        // the key is built.
        switch (curveCode) {
            case 2:
                break;
            case 3:
                sc.setCurve("sect163k1");
                break;
            case 4:
                sc.setCurve("sect239k1");
                break;
            default:
                throw new LicenseException(-515, 4027);
        }

        // A missing key for the curve code is an error, not a failed verification.
        final PublicKey ecdsaPublicKey = owner.getPage(curveCode);
        if (ecdsaPublicKey == null) {
            throw new LicenseException(-515, 4028);
        }
        final byte[] encodedKey = ecdsaPublicKey.getEncoded();

        // Create the public key from the encoded key material.
        try {
            // No provider is named here, so the first registered provider offering ECDSA key
            // factories supplies the key.
            final KeyFactory keyfactory = KeyFactory.getInstance("ECDSA");

            final PublicKey publicKey;
            // Curve code 2 takes a raw key with explicit F2m curve parameters; the others are X.509-encoded.
            if (curveCode == 2) {
                // Only curve code 2 sets this thread flag, and nothing here clears it, so later
                // calls on the same thread keep it.
                ECDSA.setThreadOldHashTruncate(true);
                final byte[] p = Conversion.HexString2OS("3088250ca6e7c7fe649ce85820f7");
                final byte[] b = Conversion.HexString2OS("e8bee4d3e2260744188be0e9c723");
                final byte[] a = Conversion.HexString2OS("10e723ab14d696e6768756151756febf8fcb49a9");
                final byte[] g = Conversion.HexString2OS("9d73616f35f4ab1407d73562c10f");
                final byte[] n = Conversion.HexString2OS("a52830277958ee84d1315ed31886");
                final byte[] h = Conversion.HexString2OS("100000000000000d9ccec8a39e56f");
                final int k1 = 2;
                final int k2 = 113;
                final int[] nof = {9};
                final String oid = "1.3.132.0.4";

                // Build the F2m curve parameters.
                final javax.security.spec.ECParameterSpec ecsp = new F2mParameterSpec(
                        p, b, a, g, n, h, k1, k2, nof, oid);
                // Now use those params and the raw key to create the public key.
                final ECRawPublicKeySpec ecpkspec = new ECRawPublicKeySpec(encodedKey, ecsp);
                publicKey = keyfactory.generatePublic(ecpkspec);
            } else {
                final java.security.spec.KeySpec pkspec = new X509EncodedKeySpec(
                        encodedKey);
                publicKey = keyfactory.generatePublic(pkspec);
            }

            // Now we are in the position to be able to check a signature.
            final Signature signatureAlgorithm = Signature.getInstance("ECDSA", providerName);
            signatureAlgorithm.initVerify(publicKey);
            signatureAlgorithm.update(data);
            // False means the signature does not match. Every failure to check it is thrown as a
            // LicenseException instead.
            return signatureAlgorithm.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            // Each checked exception has its own detail code under -515, so the code alone tells
            // which step failed.
            throw new LicenseException(-515, 4029);
        } catch (InvalidKeySpecException e) {
            throw new LicenseException(-515, 4030);
        } catch (InvalidKeyException e) {
            throw new LicenseException(-515, 4031);
        } catch (NoSuchProviderException e) {
            throw new LicenseException(-515, 4032);
        } catch (SignatureException e) {
            throw new LicenseException(-515, 4033);
        } finally {
            // The provider is registered again on the next call.
            Security.removeProvider(providerName);
            // This also runs when a catch block throws. Errors thrown before the try (unknown
            // curve code, missing key) skip it and leave the provider registered, so the next call
            // reuses it without adding another.
            providerName = null;
        }
    }
}
