/*
 * Checks that SIGN2 verification can run through a provider loaded from a separate jar. The test
 * writes a TellenixPublisher.properties file into the test-classes directory that names
 * target/eccpresso. It then resets Feature's private static jarUrls and jarLoaderEnabled so the
 * jar lookup starts over, and signs and verifies a line. That static state is shared with other
 * tests, so the finally block deletes the file, clears jarUrls and unregisters the provider.
 */
package com.tellenix.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.junit.jupiter.api.Test;
import ro.evvono.dvt.flclient.impl.LicenseManager;
import testsupport.TestVendor;

/** SIGN2 verification through TellenixPublisher.properties, EccpressoAll.jar and ReflectEcdsaVerifier. */
class SignatureJarTest {

    @Test
    void propertiesSendVerificationThroughJar() throws Exception {
        File jarDir = new File("target/eccpresso");
        // The jar has to be built under target/eccpresso before this test runs, or the test fails
        // at this point.
        assertTrue(new File(jarDir, "EccpressoAll.jar").isFile());
        // Put the properties on the classpath (test-classes) and let Feature look them up afresh.
        Path props = Path.of(SignatureJarTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("TellenixPublisher.properties");
        // Backslashes become forward slashes so a Windows path survives properties parsing, where
        // a backslash starts an escape.
        Files.writeString(props, "ZalmerixJarPath=" + jarDir.getAbsolutePath().replace("\\", "/") + "\n");
        Field urls = Feature.class.getDeclaredField("jarUrls");
        Field enabled = Feature.class.getDeclaredField("jarLoaderEnabled");
        urls.setAccessible(true);
        enabled.setAccessible(true);
        // A null jarUrls makes the next verification read the properties again instead of reusing
        // an earlier lookup.
        urls.set(null, null);
        enabled.set(null, true);
        try {
            LicenseManager vendor = TestVendor.manager("acme", 2);
            String signed = TestVendor.sign(SignatureTest.LINE, vendor);
            assertEquals(1, SignatureTest.load(signed, vendor).getUsableOptions().size());
            // Changing the count field from 4 to 3 after signing must give the same refusal as the
            // built-in path: -8 with detail 4048.
            SignatureTest.assertRefused(SignatureTest.load(signed.replace(" 4 ", " 3 "), vendor), -8, 4048);
            // A non-null jarUrls after verification shows that the jar lookup really ran.
            assertTrue(urls.get(null) != null);
            // The provider in use came from the jar's own loader.
            assertNotSame(Feature.class.getClassLoader(),
                    Security.getProvider("Zalmerix").getClass().getClassLoader());
        } finally {
            Files.deleteIfExists(props);
            urls.set(null, null);
            // ReflectEcdsaVerifier keeps its provider registered; later built-in checks add their own.
            Security.removeProvider("Zalmerix");
        }
    }
}
