/*
 * Checks how LicenseFile reads licence text. Each line or continued stanza becomes one typed
 * entry, in order, and comments and blank lines are kept. Lines that fail to parse stay as
 * PlainLine entries and add a FeatureLicenseException to getErrors in the same order. USE_SERVER
 * marks the file as superseding, and loadUsable keeps only lines whose signature verifies with the
 * manager's key. An entry's toString rebuilds its line in a normalised form, which the assertions
 * compare exactly.
 */
package com.tellenix.feature;

import static org.junit.jupiter.api.Assertions.*;

import com.app.core.FeatureLicenseException;
import com.app.core.LicenseException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import org.junit.jupiter.api.Test;
import ro.evvono.dvt.flclient.impl.LicenseManager;
import testsupport.TestVendor;

class LicenseFileTest {
    /**
     * Kept comment and blank entries end with the platform separator, so expected text is built
     * with it and not with a bare newline.
     */
    static final String NL = System.getProperty("line.separator");
    final LicenseManager mgr = TestVendor.manager("acme");

    LicenseFile read(String text) throws Exception {
        return new LicenseFile(new StringReader(text), "t.lic", mgr);
    }

    /**
     * Reads the private entries list by reflection, since only that list holds every entry,
     * comments and failed lines included, in file order.
     */
    static ArrayList entries(LicenseFile f) throws Exception {
        Field e = LicenseFile.class.getDeclaredField("entries");
        e.setAccessible(true);
        return (ArrayList) e.get(f);
    }

    @Test
    void readsStanzasIntoTypedEntries() throws Exception {
        // The FEATURE stanza spans two physical lines through the trailing backslash, and its
        // NOTICE holds escaped quotes.
        LicenseFile f = read("# licence for acme\n"
                + "SERVER host1 ANY TCP:27000\n"
                + "VENDOR acme /opt/acme port=2345\n"
                + "\n"
                + "FEATURE f1 acme 1.0 permanent 5 VENDOR_STRING=\"a b\" \\\n"
                + "    NOTICE=\"say \\\"hi\\\"\" ISSUED=1-jan-2020\n"
                + "PACKAGE pk acme 1.0 COMPONENTS=\"c1 c2:2.0:3\"\n"
                + "UPGRADE f1 acme 1.0 2.0 permanent 2 HOSTID=ANY\n");
        assertTrue(f.getErrors().isEmpty(), () -> f.getErrors().toString());
        assertFalse(f.isSuperseding());
        ArrayList all = entries(f);
        // comment, server, vendor, blank, feature (two lines joined), package, upgrade
        assertEquals(7, all.size());
        assertEquals("# licence for acme" + NL, all.get(0).toString());
        assertEquals(NL, all.get(3).toString());

        assertEquals("SERVER host1 ANY TCP:27000", f.getVendorLines().getFirst().toString());
        assertEquals(27000, ((ServerLine) f.getVendorLines().getFirst()).getPort());
        // Rebuilt VENDOR, FEATURE and UPGRADE lines end with one trailing space and PACKAGE with
        // two; the SERVER line here has none.
        assertEquals("VENDOR acme /opt/acme port=2345 ", f.getDaemonLines().getFirst().toString());
        assertEquals("PACKAGE pk acme 1.0 COMPONENTS=\"c1 c2:2.0:3\"  ", all.get(5).toString());
        LicenseFeature lf = (LicenseFeature) f.getOptionLines().getFirst();
        // The joined stanza puts ISSUED before NOTICE and drops the backslash escapes, so the
        // notice prints as say "hi" inside the outer quotes.
        assertEquals("FEATURE f1 acme 1.0 permanent 5 VENDOR_STRING=\"a b\" ISSUED=1-jan-2020 "
                + "NOTICE=\"say \"hi\"\" ", lf.toString());
        assertEquals(5, lf.getCount());
        // SIGN2=AB12 and the bare FLOAT_OK keyword keep their written order.
        lf = (LicenseFeature) read("FEATURE f2 acme 1.0 permanent 1 SIGN2=AB12 FLOAT_OK\n").getOptionLines().getFirst();
        assertEquals("FEATURE f2 acme 1.0 permanent 1 SIGN2=AB12 FLOAT_OK ", lf.toString());
        UpgradeLicense up = (UpgradeLicense) f.getIncrementLines().getFirst();
        assertEquals("UPGRADE f1 acme 1.0 2.0 permanent 2 HOSTID=ANY ", up.toString());
    }

    @Test
    void badLinesAreKeptAsPlainLinesWithTheirErrors() throws Exception {
        String text = "FEATURE f acme 1.0 permanent lots HOSTID=ANY\n"
                + "FEATURE f acme 1.0 permanent -2 HOSTID=ANY\n"
                + "FEATURE f acme 1.0 1-foo-2020 1 HOSTID=ANY\n"
                + "FEATURE f acme\n"
                + "SERVER host1 ANY TCP:abc\n"
                + "SERVER host1 ANY UDP:27000\n"
                + "SERVER host1\n"
                + "VENDOR acme port=x\n"
                + "PACKAGE pk acme 1.0 COMPONENTS=\"c1:1.0:x\"\n";
        LicenseFile f = read(text);
        // One error/detail pair per line of text, in order. For example, count "lots" gives
        // -502/4002, count -2 gives -502/4003, date 1-foo-2020 gives -507/4014, and a truncated
        // FEATURE gives -505/4001.
        int[][] expected = {{-502, 4002}, {-502, 4003}, {-507, 4014}, {-505, 4001}, {-500, 4018},
            {-500, 4060}, {-508, 4019}, {-500, 4020}, {-82, 4039}};
        LinkedList errors = f.getErrors();
        assertEquals(expected.length, errors.size());
        for (int i = 0; i < expected.length; i++) {
            LicenseException e = (LicenseException) errors.get(i);
            assertInstanceOf(FeatureLicenseException.class, e);
            assertEquals(expected[i][0], e.getErrorCode(), "line " + (i + 1));
            assertEquals(expected[i][1], e.getDetailCode(), "line " + (i + 1));
            assertFalse(e.getMessage().isEmpty());
            // Each failed line keeps its position as a PlainLine whose text is the original line
            // plus the platform separator.
            assertInstanceOf(PlainLine.class, entries(f).get(i));
            assertEquals(text.split("\n")[i] + NL, entries(f).get(i).toString());
        }
        // No failed line reaches any of the typed lists.
        assertTrue(f.getOptionLines().isEmpty() && f.getVendorLines().isEmpty()
                && f.getDaemonLines().isEmpty());
    }

    @Test
    void useServerMakesTheFileSupersedingAndCommentsEndStanzas() throws Exception {
        // USE_SERVER sets isSuperseding and is itself kept as a PlainLine; a SERVER line without a
        // port rebuilds with a trailing space.
        LicenseFile f = read("SERVER host1 ANY\nUSE_SERVER\n");
        assertTrue(f.isSuperseding());
        assertInstanceOf(PlainLine.class, entries(f).get(1));
        assertEquals("SERVER host1 ANY ", f.getVendorLines().getFirst().toString());

        // A comment or another keyword line ends a stanza; other lines continue it.
        f = read("FEATURE f acme 1.0 \\\n# note\n  permanent 1 HOSTID=ANY\nVENDOR acme\n");
        // The comment cuts the FEATURE short, so it fails like a truncated line with 4001, the
        // indented remainder becomes its own entry, and VENDOR still parses: four entries and one
        // error.
        assertEquals(4, entries(f).size());
        assertEquals(1, f.getErrors().size());
        assertEquals(4001, ((LicenseException) f.getErrors().getFirst()).getDetailCode());
        assertEquals(1, f.getDaemonLines().size());
    }

    @Test
    void onlyLinesWithAValidSignatureAreUsable() throws Exception {
        String good = TestVendor.sign("FEATURE f1 acme 1.0 permanent uncounted HOSTID=ANY", mgr);
        // Renaming f1 to f2 after signing leaves a signature that no longer matches the text.
        String forged = good.replace("f1", "f2");
        LicenseFile f = read(good + "\n" + forged + "\n"
                + "FEATURE f3 acme 1.0 permanent uncounted HOSTID=ANY\n");
        // Only f1 verifies. The forged line gives -8 and the unsigned f3 gives -516, in file
        // order, and loadUsable returns true because one line is usable.
        assertTrue(f.loadUsable(true));
        assertEquals(1, f.getUsableOptions().size());
        assertEquals("f1", ((Feature) f.getUsableOptions().getFirst()).getName());
        assertEquals(2, f.getErrors().size());
        assertEquals(-8, ((LicenseException) f.getErrors().get(0)).getErrorCode());
        assertEquals(-516, ((LicenseException) f.getErrors().get(1)).getErrorCode());
        // Another vendor's key does not verify the line.
        LicenseFile other = new LicenseFile(new StringReader(good), "t.lic", TestVendor.manager("acme"));
        // With the manager from a second TestVendor.manager call, the line does not verify, and
        // loadUsable returns false when nothing is usable.
        assertFalse(other.loadUsable(true));
    }
}
