/*
 * Tests ECDSA signature checks on licence lines. TestVendor makes a vendor with a throwaway key
 * and signs LINE; load parses and validates the text; assertRefused expects no usable options and
 * a first error with the given codes. An altered field, a foreign key, a missing signature and an
 * unknown curve code are each refused, and SIGN2 is checked before SIGN. SignatureJarTest reuses
 * LINE, load and assertRefused.
 */
package com.tellenix.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.core.LicenseException;

import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import ro.evvono.dvt.flclient.impl.LicenseManager;
import testsupport.TestVendor;

/** SIGN/SIGN2 verification through EcdsaVerifier and the provider stand-in. */
class SignatureTest {
    /**
     * The count field " 4 " and the vendor string "pro" are what the tests replace after signing
     * to alter the signed data.
     */
    static final String LINE = "FEATURE draw acme 1.0 permanent 4 VENDOR_STRING=\"pro\"";

    static LicenseFile load(String text, LicenseManager vendor) throws IOException {
        LicenseFile file = new LicenseFile(new StringReader(text), "test.lic", vendor);
        file.loadUsable(true);
        return file;
    }

    static void assertRefused(LicenseFile file, int code, int detail) {
        assertTrue(file.getUsableOptions().isEmpty());
        // Only the first error is checked, and it is cast to LicenseException, so an error of any
        // other type fails with ClassCastException.
        LicenseException e = (LicenseException) file.getErrors().getFirst();
        assertEquals(code, e.getErrorCode());
        assertEquals(detail, e.getDetailCode());
    }

    @Test
    void vendorSignedFeatureIsUsableAndAlteredOneRefused() throws IOException {
        LicenseManager vendor = TestVendor.manager("acme");
        String signed = TestVendor.sign(LINE, vendor);
        LicenseFile file = load(signed, vendor);
        assertTrue(file.getErrors().isEmpty());
        assertEquals("draw", ((Feature) file.getUsableOptions().getFirst()).getName());

        assertRefused(load(signed.replace(" 4 ", " 5 "), vendor), -8, 4048);
        assertRefused(load(signed.replace("pro", "max"), vendor), -8, 4048);
        // Another key's signature fails too.
        assertRefused(load(TestVendor.sign(LINE, TestVendor.manager("acme")), vendor), -8, 4048);
    }

    @Test
    void sign2TriedFirstThenSign() throws IOException {
        LicenseManager vendor = TestVendor.manager("acme");
        String good = TestVendor.sign(LINE, vendor);
        // Adding 6 skips "SIGN2=" itself and keeps the value exactly as TestVendor.sign appended
        // it, quotes included.
        String goodHex = good.substring(good.indexOf("SIGN2=") + 6);
        String other = TestVendor.sign(LINE, TestVendor.manager("acme"));
        String badHex = other.substring(other.indexOf("SIGN2=") + 6);
        // A valid SIGN2 is enough: SIGN, which is not even hex, is never read.
        assertEquals(1, load(good + " SIGN=\"ZZZZ\"", vendor).getUsableOptions().size());
        // SIGN2 fails, SIGN is tried next.
        assertEquals(1, load(LINE + " SIGN2=" + badHex + " SIGN=" + goodHex, vendor).getUsableOptions().size());
        // When both signatures come from the other key, neither verifies, and the line is refused
        // with -8, 4048.
        assertRefused(load(LINE + " SIGN2=" + badHex + " SIGN=" + badHex, vendor), -8, 4048);
    }

    @Test
    void missingSignatureAndUnknownCurveAreErrors() throws IOException {
        LicenseManager vendor = TestVendor.manager("acme");
        // An unsigned line gives its own codes, -516 with detail 4035, not the signature-mismatch
        // codes.
        assertRefused(load(LINE, vendor), -516, 4035);
        LicenseManager odd = TestVendor.manager("acme", 7);
        // TestVendor still makes a key for code 7 on its fallback curve, but verification rejects
        // the curve code as unknown with -515, 4027.
        assertRefused(load(TestVendor.sign(LINE, odd), odd), -515, 4027);
    }

    @Test
    void eachCurveVerifiesItsKeyAndRefusesAlteredLine() throws IOException {
        // Codes 2 to 4 are every curve TestVendor maps by name, and code 2 also takes its special
        // hash-truncation path.
        for (int curve = 2; curve <= 4; curve++) {
            LicenseManager vendor = TestVendor.manager("acme", curve);
            String signed = TestVendor.sign(LINE, vendor);
            assertEquals(1, load(signed, vendor).getUsableOptions().size(), "curve " + curve);
            assertRefused(load(signed.replace("draw", "drew"), vendor), -8, 4048);
        }
    }
}
