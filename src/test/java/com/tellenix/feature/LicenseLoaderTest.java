/*
 * Tests LicenseLoader, which gathers licence content for one vendor manager, either from an
 * &-separated path list of files, folders and wildcard patterns or from one text. It keeps signed
 * features of that vendor, turns SERVER lines into server identifiers, and records unreadable
 * paths as load errors. It throws a MultiLicenseException when nothing usable remains. The
 * features it returns reflect UPGRADE, PACKAGE and SUPERSEDE lines, and names() renders them as
 * name:version:count for one-line comparisons.
 */
package com.tellenix.feature;

import static org.junit.jupiter.api.Assertions.*;

import com.app.core.LicenseException;
import com.app.core.MultiLicenseException;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ro.evvono.dvt.flclient.impl.LicenseManager;
import testsupport.TestVendor;

class LicenseLoaderTest {
    final LicenseManager mgr = TestVendor.manager("acme");
    @TempDir
    Path dir;

    /**
     * The trailing newline lets several signed lines be concatenated into one text.
     */
    String sign(String line) {
        return TestVendor.sign(line, mgr) + "\n";
    }

    /**
     * Creates parent folders first, so names such as lic/a.lic work, and returns the path as text
     * for the & list.
     */
    String file(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        return p.toString();
    }

    LicenseFeature[] load(String text) {
        return new LicenseLoader(new StringReader(text), mgr).getFeatures();
    }

    /**
     * Uncounted features print count 0, as in f1:1.0:0.
     */
    static String names(LicenseFeature[] fs) {
        StringBuilder sb = new StringBuilder();
        for (LicenseFeature f : fs) {
            sb.append(f.getName()).append(':').append(f.getVersionString()).append(':')
                    .append(f.getCount()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void loadsFilesDirectoriesAndPatternsForTheVendor() throws Exception {
        String f1 = sign("FEATURE f1 acme 1.0 permanent uncounted HOSTID=ANY");
        file("lic/a.lic", "VENDOR acme\n" + f1);
        file("lic/b.lic", "VENDOR other\n" + sign("FEATURE g other 1.0 permanent uncounted HOSTID=ANY"));
        // notes.txt holds a signed acme feature n, yet n never appears, so reading the lic folder
        // does not pick up this file.
        file("lic/notes.txt", "VENDOR acme\n" + sign("FEATURE n acme 1.0 permanent uncounted HOSTID=ANY"));
        file("srv/s1.dat", "SERVER h1 ANY 27000\nSERVER h2 ANY\nUSE_SERVER\n");
        file("srv/s2.dat", "SERVER h3 ANY TCP:27001\nFEATURE g other 1.0 permanent 1 HOSTID=ANY\n");
        file("srv/t.dat", "SERVER h4 ANY 1\nUSE_SERVER\n");
        // The list joins a folder, a one-character wildcard pattern that matches s1.dat and s2.dat
        // but not t.dat, a file already inside that folder, and a missing file.
        String path = dir.resolve("lic") + "&" + dir.resolve("srv/s?.dat") + "&"
                + dir.resolve("lic/a.lic") + "&" + dir.resolve("none.lic");
        LicenseLoader loader = new LicenseLoader(path, mgr);
        // b.lic names another vendor, s2.dat no vendor at all; a.lic twice gives one feature.
        assertEquals("f1:1.0:0", names(loader.getFeatures()));
        // s1.dat's two servers merge into one identifier of port@host parts joined by a comma,
        // with an empty port for h2. s2.dat's 27001 is absent.
        assertArrayEquals(new String[] {"27000@h1,@h2"}, loader.getServerIdentifiers());
        // Only the missing none.lic counts as a load error, -1/4042, and the message names it.
        assertEquals(1, loader.getLoadErrors().size());
        LicenseException e = (LicenseException) loader.getLoadErrors().getFirst();
        assertEquals(-1, e.getErrorCode());
        assertEquals(4042, e.getDetailCode());
        assertTrue(e.getMessage().contains("none.lic"));
    }

    @Test
    void loadsOneText() {
        // The SERVER line becomes 27000@h1, and the unsigned f2 is dropped with -516 in getErrors.
        LicenseLoader loader = new LicenseLoader(new StringReader("SERVER h1 ANY 27000\n"
                + sign("FEATURE f1 acme 1.0 permanent uncounted HOSTID=ANY")
                + "FEATURE f2 acme 1.0 permanent uncounted\n"), mgr);
        assertEquals("f1:1.0:0", names(loader.getFeatures()));
        assertArrayEquals(new String[] {"27000@h1"}, loader.getServerIdentifiers());
        assertEquals(-516, ((LicenseException) loader.getErrors().getFirst()).getErrorCode());
    }

    @Test
    void failsWithoutAVendorFileOrUsableContent() throws Exception {
        String other = file("b.lic", "VENDOR other\nFEATURE g other 1.0 permanent uncounted HOSTID=ANY\n");
        // b.lic names another vendor and x.lic is missing. The result is -513/4052 with only the
        // missing file as cause, and the message joins its parts with "; ".
        MultiLicenseException e = assertThrows(MultiLicenseException.class,
                () -> new LicenseLoader(other + "&" + dir.resolve("x.lic"), mgr));
        assertEquals(-513, e.getErrorCode());
        assertEquals(4052, e.getDetailCode());
        assertEquals(1, e.getCauses().length);
        assertEquals(4042, e.getCauses()[0].getDetailCode());
        assertTrue(e.getMessage().contains("; "));

        // The vendor matches, but the only feature is signed by another key.
        String forged = TestVendor.sign("FEATURE f acme 1.0 permanent uncounted HOSTID=ANY",
                TestVendor.manager("acme"));
        String a = file("a.lic", forged);
        // The forged file fails with 4050, carrying the signature error -8 as its cause.
        e = assertThrows(MultiLicenseException.class, () -> new LicenseLoader(a, mgr));
        assertEquals(4050, e.getDetailCode());
        assertEquals(-8, e.getCauses()[0].getErrorCode());
        assertFalse(e.getMessage().isEmpty());
        // A text holding only a comment also fails with 4050.
        e = assertThrows(MultiLicenseException.class,
                () -> new LicenseLoader(new StringReader("# nothing\n"), mgr));
        assertEquals(4050, e.getDetailCode());
    }

    @Test
    void upgradesReduceOrReplaceCounts() {
        String f5 = sign("FEATURE f acme 1.0 permanent 5 HOSTID=ANY");
        // Upgrading 2 seats from 1.0 to 2.0 out of 5 gives f:2.0:2, and 1.0 keeps 5 - 2 = 3.
        LicenseFeature[] fs = load(f5 + sign("UPGRADE f acme 1.0 2.0 permanent 2 HOSTID=ANY"));
        // Upgrade lines sort before the feature lines of the same name.
        assertEquals("f:2.0:2 f:1.0:3", names(fs));
        assertInstanceOf(UpgradeLicense.class, fs[0]);
        // Upgrading all 5 seats leaves no 1.0 line at all.
        fs = load(f5 + sign("UPGRADE f acme 1.0 2.0 permanent 5 HOSTID=ANY"));
        assertEquals("f:2.0:5", names(fs));
        // An upgrade from a newer version than any feature leaves the features alone.
        fs = load(f5 + sign("UPGRADE f acme 3.0 4.0 permanent 5 HOSTID=ANY"));
        // The 3.0-to-4.0 upgrade is still listed as f:4.0:5, and f:1.0 keeps all 5.
        assertEquals("f:4.0:5 f:1.0:5", names(fs));
    }

    @Test
    void packagesExpandIntoTheirComponents() {
        LicenseFeature[] fs = load(sign("FEATURE pk acme 1.0 permanent 2 HOSTID=ANY")
                + sign("PACKAGE pk acme 1.0 COMPONENTS=\"c1 c2:2.0:3\""));
        // Count 2 of pk expands by COMPONENTS. c1 takes the package version 1.0 and count 2, and
        // c2 declares 2.0 with 3 per package, so 3 × 2 = 6.
        assertEquals("c1:1.0:2 c2:2.0:6", names(fs));
        // A package for another version leaves the feature whole.
        fs = load(sign("FEATURE pk acme 1.0 permanent 2 HOSTID=ANY")
                + sign("PACKAGE pk acme 2.0 COMPONENTS=\"c1\""));
        assertEquals("pk:1.0:2", names(fs));
        // Uncounted components take the versions of the package's upgrade lines, not of others.
        fs = load(sign("FEATURE pk acme 1.0 permanent uncounted HOSTID=ANY")
                + sign("PACKAGE pk acme 1.0 COMPONENTS=\"c1\"")
                + sign("UPGRADE other acme 1.0 3.0 permanent 1 HOSTID=ANY"));
        // The upgrade of another feature stays as other:3.0:1, and c1 keeps 1.0 with count 0.
        assertEquals("other:3.0:1 c1:1.0:0", names(fs));
    }

    @Test
    void supersedeRemovesOlderLinesByIssuedDate() {
        String old = sign("FEATURE f acme 1.0 permanent 1 HOSTID=ANY ISSUED=1-jan-2020");
        String newer = sign("FEATURE f acme 1.0 permanent 2 HOSTID=ANY SUPERSEDE ISSUED=1-jun-2021");
        LicenseFeature[] fs = load(old + newer);
        // The SUPERSEDE line issued 1-jun-2021 is newer than the 1-jan-2020 line, so only count 2
        // remains.
        assertEquals("f:1.0:2", names(fs));
        // A superseding line that is not newer keeps the other line.
        String earlier = sign("FEATURE f acme 1.0 permanent 3 HOSTID=ANY SUPERSEDE ISSUED=1-jan-2019");
        // A superseding line from 2019 is older than the 2020 line, so both stay.
        assertEquals(2, load(old + earlier).length);
        // Named supersede reaches other features; an undated line always goes.
        fs = load(sign("FEATURE g acme 1.0 permanent 1 HOSTID=ANY")
                + sign("FEATURE h acme 1.0 permanent 1 HOSTID=ANY SUPERSEDE=\"g\" ISSUED=1-jan-2019"));
        // g carries no ISSUED date and h is dated 2019, yet g is gone, leaving h:1.0:1.
        assertEquals("h:1.0:1", names(fs));
    }
}
