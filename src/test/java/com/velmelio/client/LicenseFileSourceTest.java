/*
 * Tests LicenseFileSource over a temporary .lic file. The source helper signs each line with the
 * shared test vendor, except lines starting with #, which are written unsigned after the # is
 * dropped. The refusal helper runs one LicenseSession activation for a name and returns the
 * LicenseException it throws. The tests cover the codes for each refusal reason, the combined
 * refusal when every line for one name fails, disk checks against future-dated files, name and
 * candidate lookup, and refusal of a manager with no vendor key data.
 */
package com.velmelio.client;

import static org.junit.jupiter.api.Assertions.*;

import com.app.core.ConnectionBase;
import com.app.core.FeatureInfo;
import com.app.core.FeatureKey;
import com.app.core.FeatureLicenseException;
import com.app.core.LicenseException;
import com.app.core.LicenseSession;
import com.app.core.MultiLicenseException;
import com.app.core.crypto.EcdsaPublicKey;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ro.evvono.dvt.flclient.impl.LicenseManager;
import ro.evvono.dvt.flclient.impl.SystemInfo;
import testsupport.TestVendor;

/** Issue 6, jobs 2, 4 and 6: refusals, names and candidates, the vendor key check. */
class LicenseFileSourceTest {
  static final String V = "acmevend";
  @TempDir Path dir;
  final LicenseManager mgr = TestVendor.manager(V);

  static String feat(String name, String ver, String exp, String extra) {
    return "FEATURE " + name + " " + V + " " + ver + " " + exp + " uncounted NOTICE=t" + extra;
  }

  LicenseFileSource source(String... lines) throws Exception {
    StringBuilder b = new StringBuilder();
    for (String l : lines) {
      // The # prefix lets a test pass a line that was signed and then altered, such as the
      // tampered MULTI line, without signing it again.
      b.append(l.startsWith("#") ? l.substring(1) : TestVendor.sign(l, mgr)).append('\n');
    }
    Path p = dir.resolve("t.lic");
    Files.writeString(p, b);
    return new LicenseFileSource(p.toString(), mgr, SystemInfo.getInstance());
  }

  static LicenseException refusal(ConnectionBase src, String name) {
    LicenseSession s = new LicenseSession(new FeatureKey(name, "1.0"), new ConnectionBase[] {src});
    return assertThrows(LicenseException.class, s::activate);
  }

  static void assertCodes(LicenseException e, int error, int detail) {
    // Comparing one joined "error,detail" string shows both codes in a single failure message.
    assertEquals(error + "," + detail, e.getErrorCode() + "," + e.getDetailCode());
  }

  @Test
  void refusalsGiveTheirCodes() throws Exception {
    // Signing the line at 3.0 and then changing the text to 4.0 leaves a signature that no longer
    // matches.
    String tampered = TestVendor.sign(feat("MULTI", "3.0", "permanent", ""), mgr).replace(" 3.0 ", " 4.0 ");
    LicenseFileSource src = source(
        feat("LATE", "1.0", "permanent", " START=1-jan-2999"),
        feat("OLD", "1.0", "1-jan-2000", ""),
        feat("HOST", "1.0", "permanent", " HOSTID=HOSTNAME=no-such-host-zq"),
        feat("PLAT", "1.0", "permanent", " PLATFORMS=sun4_u5"),
        feat("MULTI", "1.0", "1-jan-2000", ""),
        feat("MULTI", "2.0", "permanent", " START=1-jan-2999"),
        "#" + tampered);
    assertCodes(refusal(src, "LATE"), -31, 3040);
    assertCodes(refusal(src, "OLD"), -10, 3041);
    assertCodes(refusal(src, "HOST"), -9, 3035);
    assertCodes(refusal(src, "PLAT"), -89, 7014);
    // A name with no line in the file gives -5, 3037.
    assertCodes(refusal(src, "NONE"), -5, 3037);

    LicenseException e = refusal(src, "MULTI");
    // MULTI has three lines (expired, not yet started, tampered), so the refusal is a
    // MultiLicenseException with -513, 3039 that holds one cause per line.
    assertCodes(e, -513, 3039);
    LicenseException[] causes = ((MultiLicenseException) e).getCauses();
    Set codes = new HashSet();
    for (LicenseException c : causes) {
      codes.add(c.getErrorCode() + "," + c.getDetailCode());
    }
    // The causes carry the same codes as the single refusals above: -10,3041 as for OLD, -31,3040
    // as for LATE, and -8,4048 for the bad signature.
    assertEquals(Set.of("-10,3041", "-31,3040", "-8,4048"), codes);
    // The signature cause is a FeatureLicenseException keyed by the feature name.
    assertTrue(Arrays.stream(causes).anyMatch(c -> c instanceof FeatureLicenseException
        && "MULTI".equals(((FeatureLicenseException) c).getKey()) && c.getErrorCode() == -8));
  }

  @Test
  void diskChecksRefuseFutureDatedFiles() throws Exception {
    File tmp = new File("/tmp");
    // The test runs only where /tmp exists and "/" is a file-system root, which is a Unix-like
    // layout.
    org.junit.jupiter.api.Assumptions.assumeTrue(tmp.isDirectory() && Arrays.asList(File.listRoots()).contains(new File("/")));
    LicenseFileSource src = source(feat("CAD", "1.0", "permanent", ""));
    File future = File.createTempFile("future", ".tmp", tmp);
    try {
      // The temp file's modification time is set three days ahead: 3 × 86400000 ms.
      assertTrue(future.setLastModified(System.currentTimeMillis() + 3 * 86400000L));
      LicenseSession plain = new LicenseSession(new FeatureKey("CAD", "1.0"), new ConnectionBase[] {src});
      // Without disk checks the future-dated file is ignored and CAD activates.
      assertTrue(plain.activate());
      plain.release();
      src.enableDiskChecks();
      // After enableDiskChecks the same request is refused with -88, 3058.
      assertCodes(refusal(src, "CAD"), -88, 3058);
    } finally {
      future.delete();
    }
  }

  @Test
  void namesAndCandidates() throws Exception {
    LicenseFileSource src = source(
        feat("A", "1.0", "permanent", ""),
        feat("A", "2.0", "1-jan-2000", ""),
        feat("B", "1.0", "permanent", ""));
    assertEquals(Set.of("A", "B"), new HashSet(Arrays.asList(src.getNames())));
    FeatureInfo[] found = src.findCandidates("A");
    // Only A's 1.0 line is a candidate, because the 2.0 line carries a past expiry and is not
    // returned.
    assertEquals(1, found.length);
    assertEquals("A", found[0].getName());
    assertEquals("1.0", found[0].getVersionString());
    // An unknown name gives null, not an empty array.
    assertNull(src.findCandidates("C"));
  }

  /** A vendor manager without the vendor's key data. */
  static class NoKeys extends LicenseManager {
    public String getKey() { return V; }
    public int[] getSeeds() { return new int[4]; }
    public int[] getChecks() { return new int[4]; }
    public int[] getSalt() { return new int[4]; }
    public int getSlots() { return 3; }
    public EcdsaPublicKey getPage(int i) { return null; }
  }

  @Test
  void managerWithoutVendorKeysIsRefused() {
    // Creating the manager is what throws -44, 7004, so the key check runs during construction,
    // before any licence is read.
    LicenseException e = assertThrows(LicenseException.class, NoKeys::new);
    assertCodes(e, -44, 7004);
  }
}
