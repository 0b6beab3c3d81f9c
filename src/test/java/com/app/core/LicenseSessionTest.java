/*
 * Exercises LicenseSession over licence files that are written to a temporary folder and signed
 * for one vendor. Activation takes the first usable line, a repeated activate keeps the checkout,
 * and release clears it. Failures surface as LicenseException codes, merged into a
 * MultiLicenseException when several sources fail.
 */
package com.app.core;

import static org.junit.jupiter.api.Assertions.*;

import com.velmelio.client.LicenseFileSource;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ro.evvono.dvt.flclient.impl.LicenseManager;
import ro.evvono.dvt.flclient.impl.SystemInfo;
import testsupport.TestVendor;

/** Issue 6, job 1: check a feature out of a licence file and release it; the session's rules. */
class LicenseSessionTest {
  @TempDir Path dir;
  final LicenseManager mgr = TestVendor.manager("acmevend");

  LicenseFileSource source(String file, String... lines) throws Exception {
    StringBuilder b = new StringBuilder();
    for (String l : lines) {
      // "V " becomes the vendor name and NOTICE=t is appended before signing, so "CAD V 3.0
      // permanent 5" is signed as "FEATURE CAD acmevend 3.0 permanent 5 NOTICE=t".
      b.append(TestVendor.sign("FEATURE " + l.replace("V ", "acmevend ") + " NOTICE=t", mgr)).append('\n');
    }
    Path p = dir.resolve(file);
    Files.writeString(p, b);
    return new LicenseFileSource(p.toString(), mgr, SystemInfo.getInstance());
  }

  static void assertCodes(LicenseException e, int error, int detail) {
    // Joining both codes into one "error,detail" string shows them together in a failure message.
    assertEquals(error + "," + detail, e.getErrorCode() + "," + e.getDetailCode());
  }

  @Test
  void checkoutAndRelease() throws Exception {
    LicenseFileSource src = source("a.lic",
        "CAD V 2.0 permanent uncounted HOSTID=ANY PLATFORMS=java START=1-jan-2020",
        "CAD V 3.0 permanent 5");
    LicenseSession s = new LicenseSession(new FeatureKey("CAD", "1.5"), new ConnectionBase[] {src});
    // Version 1.5 is served by the uncounted 2.0 line; the counted 3.0 line is never taken.
    assertTrue(s.activate());
    FeatureInfo info = s.getInfo();
    assertEquals("CAD", info.getName());
    assertEquals("2.0", info.getVersionString());
    assertSame(src, s.getCurrent());
    // A second activate on a held checkout returns true and keeps the very same FeatureInfo.
    assertTrue(s.activate());
    assertSame(info, s.getInfo());
    s.release();
    assertNull(s.getInfo());
    // Once released, a second release fails with -511/7013.
    assertCodes(assertThrows(LicenseException.class, s::release), -511, 7013);
  }

  @Test
  void onlyUncountedLinesOfAtLeastTheVersionAreCheckedOut() throws Exception {
    LicenseFileSource src = source("a.lic", "CAD V 2.0 permanent uncounted", "CAD V 3.0 permanent 5");
    // Above 2.0 only the counted 3.0 line remains, so both requests fail with -5/3037. The
    // lower-case "cad" still finds CAD, so names match regardless of case.
    for (String version : new String[] {"2.5", "3.0"}) {
      LicenseSession s = new LicenseSession(new FeatureKey("cad", version), new ConnectionBase[] {src});
      assertCodes(assertThrows(LicenseException.class, s::activate), -5, 3037);
    }
    assertTrue(new LicenseSession(new FeatureKey("cad", "2.0"), new ConnectionBase[] {src}).activate());
  }

  @Test
  void candidatesAreTriedInOrder() throws Exception {
    LicenseFileSource none = source("n.lic", "OTHER V 1.0 permanent uncounted");
    LicenseFileSource old = source("o.lic", "CAD V 1.0 1-jan-2000 uncounted");
    LicenseFileSource good = source("g.lic", "CAD V 1.0 permanent uncounted");
    // Sources are tried in order: none has no CAD line, so good serves the checkout and becomes
    // current.
    LicenseSession s = new LicenseSession(new FeatureKey("CAD", "1.0"), new ConnectionBase[] {none, good});
    assertTrue(s.activate());
    assertSame(good, s.getCurrent());

    LicenseSession one = new LicenseSession(new FeatureKey("CAD", "1.0"), new ConnectionBase[] {old});
    // A single failing source throws its own error, here -10/3041 for the line dated 1-jan-2000.
    assertCodes(assertThrows(LicenseException.class, one::activate), -10, 3041);
    LicenseSession two = new LicenseSession(new FeatureKey("CAD", "1.0"), new ConnectionBase[] {none, old});
    // Two failing sources give -513/7006 holding one cause per source.
    LicenseException e = assertThrows(MultiLicenseException.class, two::activate);
    assertCodes(e, -513, 7006);
    assertEquals(2, ((MultiLicenseException) e).getCauses().length);
    // Null key and sources are refused in the constructor with -42/7018.
    assertCodes(assertThrows(LicenseException.class, () -> new LicenseSession(null, null)), -42, 7018);
  }
}
