/*
 * Checks InlineLicenseSource, which takes licence text wrapped in {{{ and }}} markers. A signed
 * uncounted line between the markers activates and releases through a LicenseSession just as a
 * file would. Text that lacks either marker is refused in the constructor with -509, 3006.
 */
package com.velmelio.client;

import static org.junit.jupiter.api.Assertions.*;

import com.app.core.ConnectionBase;
import com.app.core.FeatureKey;
import com.app.core.LicenseException;
import com.app.core.LicenseSession;
import org.junit.jupiter.api.Test;
import ro.evvono.dvt.flclient.impl.LicenseManager;
import ro.evvono.dvt.flclient.impl.SystemInfo;
import testsupport.TestVendor;

/** Issue 6, job 3: licence text given inline. */
class InlineLicenseSourceTest {
  final LicenseManager mgr = TestVendor.manager("acmevend");

  @Test
  void inlineTextWorksAsAFile() {
    String text = "{{{" + TestVendor.sign("FEATURE CAD acmevend 1.0 permanent uncounted NOTICE=t", mgr) + "\n}}}";
    InlineLicenseSource src = new InlineLicenseSource(text, mgr, SystemInfo.getInstance());
    LicenseSession s = new LicenseSession(new FeatureKey("CAD", "1.0"), new ConnectionBase[] {src});
    assertTrue(s.activate());
    assertEquals("CAD", s.getInfo().getName());
    s.release();
    // getNames reports the single feature found between the markers.
    assertArrayEquals(new String[] {"CAD"}, src.getNames());
  }

  @Test
  void textWithoutMarkersIsRefused() {
    // The three texts lack both markers, the closing marker and the opening marker, in that order.
    for (String text : new String[] {"FEATURE CAD acmevend 1.0 permanent uncounted", "{{{FEATURE", "FEATURE}}}"}) {
      LicenseException e = assertThrows(LicenseException.class,
          () -> new InlineLicenseSource(text, mgr, SystemInfo.getInstance()));
      assertEquals(-509, e.getErrorCode());
      assertEquals(3006, e.getDetailCode());
    }
  }
}
