/*
 * Checks an ECDSA signature over license data with a public key taken from the owner, reaching the
 * ECC library only through a URLClassLoader built from the caller's URLs and through reflection.
 * The first call creates the loader, registers the library's provider with the JVM security
 * providers and caches both in static fields. Later calls reuse them and ignore their urls
 * argument, and the provider is never removed. Each call then writes conformance, point
 * compression and format into the library's config object, plus a named curve for codes 3 and 4,
 * before it builds the key and verifies. Each caught failure is rethrown as a LicenseException
 * with its own code.
 */
package com.tellenix.feature;

import com.app.core.LicenseBase;
import com.app.core.LicenseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

// ECDSA signature verifier that loads the Zalmerix classes through reflection from the given URLs.
public final class ReflectEcdsaVerifier {

    /**
     * Name of the registered provider. Once set it is never cleared, so the provider is loaded and
     * added only until one call succeeds.
     */
    private static String providerName = null;
    /**
     * Loader with a null parent, so library classes come only from the URLs and the bootstrap
     * loader. Every reflected lookup below goes through this one loader, so all the loaded classes
     * belong to the same loader.
     */
    private static ClassLoader classLoader;

    // Verifies the signature over data with the owner's public key for the curve code (2, 3 or 4).
    public static boolean verify(final byte[] data, final byte[] signature,
            final LicenseBase owner, final int curveCode, final URL[] urls) {

        // Written to the JVM-wide system properties on every call, before the provider or any
        // library class is loaded.
        System.setProperty("JDK_1_3_Compatibility", "YES");

        // Register the ECC provider if necessary.
        if ((providerName = loadProviderName(urls)) == null) {
            // Reached when the provider's getName returns null. Load or reflection errors inside
            // loadProviderName raise this same code.
            throw new LicenseException(-514, 4084);
        }

        final String curveName;
        // Code 2 leaves the config's curve untouched because its curve is given later as explicit
        // parameters. An unknown code fails here before the config or the key is touched.
        switch (curveCode) {
            case 2:
                curveName = null;
                break;
            case 3:
                curveName = "sect163k1";
                break;
            case 4:
                curveName = "sect239k1";
                break;
            default:
                throw new LicenseException(-515, 4085);
        }

        // Set up the config.
        try {
            // Normally already set by loadProviderName, which creates the loader before it assigns
            // providerName.
            if (classLoader == null) {
                classLoader = new URLClassLoader(urls, null);
            }
            final Class<?> systemConfigClass = classLoader
                    .loadClass("com.zalmerix.ecc.system.SystemConfig");
            final Method getConfigMethod = systemConfigClass.getMethod("getConfig");
            // getConfig is static, so null is passed as the invoke target.
            final Object sc = getConfigMethod.invoke(null);
            if (curveName != null) {
                final Method setCurveMethod = systemConfigClass.getMethod("setCurve", String.class);
                setCurveMethod.invoke(sc, curveName);
            }
            // Set up the sc config values.
            final Field conformanceField = systemConfigClass.getField("SB");
            // SB, COMPRESSED and RAW are read as public static int fields. getInt ignores its
            // argument for a static field, so passing the class object works.
            final Field ptCompressionField = systemConfigClass.getField("COMPRESSED");
            final Field formatField = systemConfigClass.getField("RAW");
            final Method setConformanceMethod = systemConfigClass.getMethod("setConformance",
                    new Class[] {int.class});
            setConformanceMethod.invoke(sc, new Object[] {conformanceField.getInt(systemConfigClass)});
            final Method setPtCompressionMethod = systemConfigClass.getMethod("setPtCompression",
                    new Class[] {int.class});
            setPtCompressionMethod.invoke(sc,
                    new Object[] {ptCompressionField.getInt(systemConfigClass)});
            final Method setFormatMethod = systemConfigClass.getMethod("setFormat",
                    new Class[] {int.class});
            setFormatMethod.invoke(sc, new Object[] {formatField.getInt(systemConfigClass)});
        } catch (ClassNotFoundException e) {
            // Each reflection failure while configuring maps to its own code, from 4087 to 4093.
            throw new LicenseException(-515, 4087);
        } catch (SecurityException e) {
            throw new LicenseException(-515, 4088);
        } catch (NoSuchMethodException e) {
            throw new LicenseException(-515, 4089);
        } catch (IllegalArgumentException e) {
            throw new LicenseException(-515, 4090);
        } catch (IllegalAccessException e) {
            throw new LicenseException(-515, 4091);
        } catch (InvocationTargetException e) {
            throw new LicenseException(-515, 4092);
        } catch (NoSuchFieldException e) {
            throw new LicenseException(-515, 4093);
        }

        // The owner supplies one key per curve code. Its getEncoded bytes are used as a raw point
        // for code 2 and as an X.509 structure otherwise.
        final PublicKey ecdsaPublicKey = owner.getPage(curveCode);
        if (ecdsaPublicKey == null) {
            throw new LicenseException(-515, 4094);
        }
        final byte[] encodedKey = ecdsaPublicKey.getEncoded();

        // Create the public key from the encoded key material.
        try {
            // Looked up without a provider name, so the JVM searches all registered providers,
            // including the one added above. A miss lands in the outer catch with 4095.
            final KeyFactory keyfactory = KeyFactory.getInstance("ECDSA");

            final PublicKey publicKey;
            // Curve code 2 takes a raw key with explicit F2m curve parameters; the others are X.509-encoded.
            if (curveCode == 2) {
                try {
                    if (classLoader == null) {
                        classLoader = new URLClassLoader(urls, null);
                    }
                    final Class<?> ecDsaClass = classLoader.loadClass("com.zalmerix.ecc.scheme.ECDSA");
                    final Method setThreadOldHashTruncateMethod = ecDsaClass
                            .getMethod("setThreadOldHashTruncate", new Class[] {boolean.class});
                    // The method is static, so the class object passed as target is ignored. The
                    // flag is set to true only on the code-2 path.
                    setThreadOldHashTruncateMethod.invoke(ecDsaClass, new Object[] {Boolean.TRUE});

                    final int k1 = 2;
                    final int k2 = 113;
                    final int[] nof = {9};
                    final String oid = "1.3.132.0.4";

                    final Class<?> conversionClass = classLoader
                            .loadClass("com.zalmerix.ecc.util.Conversion");
                    // HexString2OS turns each hex string into a byte array, which invoke returns
                    // as Object. Those values go straight into the byte[] slots of the constructor
                    // below.
                    final Method hexMethod = conversionClass.getMethod("HexString2OS",
                            new Class[] {String.class});
                    final Object p = hexMethod.invoke(conversionClass,
                            new Object[] {"3088250ca6e7c7fe649ce85820f7"});
                    final Object b = hexMethod.invoke(conversionClass,
                            new Object[] {"e8bee4d3e2260744188be0e9c723"});
                    final Object a = hexMethod.invoke(conversionClass,
                            new Object[] {"10e723ab14d696e6768756151756febf8fcb49a9"});
                    final Object g = hexMethod.invoke(conversionClass,
                            new Object[] {"9d73616f35f4ab1407d73562c10f"});
                    final Object n = hexMethod.invoke(conversionClass,
                            new Object[] {"a52830277958ee84d1315ed31886"});
                    final Object h = hexMethod.invoke(conversionClass,
                            new Object[] {"100000000000000d9ccec8a39e56f"});

                    // Build the F2m curve parameters.
                    final Class<?> f2mParameterSpecClass = classLoader
                            .loadClass("javax.security.spec.F2mParameterSpec");
                    final Constructor<?> f2mParameterSpecCtor = f2mParameterSpecClass
                            .getConstructor(new Class[] {byte[].class, byte[].class, byte[].class,
                                    byte[].class, byte[].class, byte[].class, int.class, int.class,
                                    int[].class, String.class});
                    // k1 and k2 are boxed into the Object array and unboxed by newInstance to
                    // match the int parameters. nof is passed as the int[] itself.
                    final Object f2mParameterSpec = f2mParameterSpecCtor
                            .newInstance(new Object[] {p, b, a, g, n, h, k1, k2, nof, oid});

                    // Now use those params and the raw key to create the public key.
                    final Class<?> ecParameterSpecClass = classLoader
                            .loadClass("javax.security.spec.ECParameterSpec");
                    final Class<?> ecRawPublicKeySpecClass = classLoader
                            .loadClass("javax.security.spec.ECRawPublicKeySpec");
                    // getConstructor matches parameter types exactly, so the second type must be
                    // ECParameterSpec as loaded by this same loader, not F2mParameterSpec.
                    final Constructor<?> ecRawPublicKeySpecCtor = ecRawPublicKeySpecClass.getConstructor(
                            new Class[] {byte[].class, ecParameterSpecClass});
                    // The cast works because KeySpec is a JDK class resolved by the bootstrap
                    // loader, which this class and the null-parent loader share.
                    final KeySpec ecpkspec = (KeySpec)ecRawPublicKeySpecCtor.newInstance(
                            new Object[] {encodedKey, f2mParameterSpec});

                    publicKey = keyfactory.generatePublic(ecpkspec);
                } catch (InvalidKeySpecException e) {
                    // Key-spec errors from the explicit-parameter path are caught here with 4099,
                    // so the outer 4096 covers only the X.509 path.
                    throw new LicenseException(-515, 4099);
                } catch (ClassNotFoundException e) {
                    throw new LicenseException(-515, 4100);
                } catch (SecurityException e) {
                    throw new LicenseException(-515, 4101);
                } catch (NoSuchMethodException e) {
                    throw new LicenseException(-515, 4102);
                } catch (IllegalArgumentException e) {
                    throw new LicenseException(-515, 4103);
                } catch (IllegalAccessException e) {
                    throw new LicenseException(-515, 4104);
                } catch (InvocationTargetException e) {
                    throw new LicenseException(-515, 4105);
                } catch (InstantiationException e) {
                    throw new LicenseException(-515, 4106);
                }
            } else {
                final KeySpec pkspec = new X509EncodedKeySpec(
                        encodedKey);
                publicKey = keyfactory.generatePublic(pkspec);
            }

            // Now we are in the position to be able to check a signature.
            try {
                // Naming the provider makes verification use the registered library rather than
                // another ECDSA implementation. A NoSuchAlgorithmException here is caught inside
                // with 4108, which leaves the outer 4095 for the KeyFactory lookup.
                final Signature signatureAlgorithm = Signature.getInstance("ECDSA",
                        providerName);
                signatureAlgorithm.initVerify(publicKey);
                signatureAlgorithm.update(data);
                // Returns false when the signature does not match the data. A signature the
                // provider cannot parse raises SignatureException, which maps to 4110.
                return signatureAlgorithm.verify(signature);
            } catch (NoSuchProviderException e) {
                throw new LicenseException(-515, 4107);
            } catch (NoSuchAlgorithmException e) {
                throw new LicenseException(-515, 4108);
            } catch (InvalidKeyException e) {
                throw new LicenseException(-515, 4109);
            } catch (SignatureException e) {
                throw new LicenseException(-515, 4110);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseException(-515, 4095);
        } catch (InvalidKeySpecException e) {
            throw new LicenseException(-515, 4096);
        }
    }

    /**
     * Only while providerName is null does this create the loader, instantiate the provider and
     * add it to the JVM providers; otherwise it returns the cached name. Any exception, including
     * a failed class lookup or cast, becomes code 4084.
     */
    private static String loadProviderName(final URL[] urls) {
        try {
            // Register the ECC provider if necessary.
            if (providerName == null) {
                classLoader = new URLClassLoader(urls, null);
                final Class<?> zalmerixClass = classLoader
                        .loadClass("com.zalmerix.ecc.jcae.Zalmerix");
                final Object zalmerix = zalmerixClass.newInstance();
                final Method getNameMethod = zalmerixClass.getMethod("getName");
                // The cast works because Provider is a bootstrap class shared with the null-parent
                // loader. addProvider appends it after the providers already present.
                Security.addProvider((Provider)zalmerix);
                providerName = (String)getNameMethod.invoke(zalmerix);
            }
        } catch (Exception e) {
            throw new LicenseException(-514, 4084);
        }
        return providerName;
    }

}
