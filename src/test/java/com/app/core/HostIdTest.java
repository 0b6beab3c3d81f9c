/*
 * Tests HostId against one vendor manager. fromText turns text into a single kind, a FeatureList
 * of kinds, or null. findFeatures lists this machine's values of a kind, and isUsable decides
 * whether a parsed id matches the running machine. verifyEntry applies a feature line's HOSTID,
 * and registerTo adds vendor kinds under rules on code and name. Tests that depend on the machine
 * build their expected values from the live interfaces, host name and user name, so they pass on
 * any host.
 */
package com.app.core;

import static org.junit.jupiter.api.Assertions.*;

import com.app.core.types.FeatureList;
import com.tellenix.feature.LicenseFeature;
import com.tellenix.feature.LicenseFile;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import ro.evvono.dvt.flclient.impl.HostBoundLicense;
import ro.evvono.dvt.flclient.impl.LicenseManager;
import testsupport.TestVendor;

class HostIdTest {
  static final LicenseManager MGR = TestVendor.manager("hostvendor");
  static final String USER = System.getProperty("user.name");

  /**
   * Fails with the text as message when fromText gives null, and gives the id a fresh
   * DefaultClientEnvironment before isUsable is asked.
   */
  static HostId parse(String text) {
    HostId id = HostId.fromText(text, MGR);
    assertNotNull(id, text);
    id.setEnvironment(new DefaultClientEnvironment());
    return id;
  }

  static void assertUsable(boolean usable, String... texts) {
    for (String text : texts) {
      assertEquals(usable, parse(text).isUsable(), text);
    }
  }

  /**
   * assertThrows also accepts subclasses, so a MultiLicenseException or FeatureLicenseException
   * passes here as long as both codes match.
   */
  static void assertCode(int error, int detail, Runnable run) {
    LicenseException e = assertThrows(LicenseException.class, run::run);
    assertEquals(error, e.getErrorCode());
    assertEquals(detail, e.getDetailCode());
  }

  @Test
  void fromTextGivesKindListOrNull() {
    // Surrounding spaces and the double quotes are stripped, leaving kind USER with value bob.
    HostId user = HostId.fromText(" \"USER=bob\" ", MGR);
    assertEquals("USER", user.getName());
    assertEquals("bob", user.getValue());
    assertEquals("ANY", HostId.fromText("ANY", MGR).toString());
    // Quoted text with several space-separated ids becomes a FeatureList. A negative code marks it
    // as a list, its value is the array of parts in written order, and toString rejoins them with
    // single spaces.
    HostId list = HostId.fromText("\"USER=bob HOSTNAME=h1\"", MGR);
    assertTrue(list instanceof FeatureList);
    assertTrue(list.getCode() < 0);
    HostId[] parts = (HostId[])list.getValue();
    assertEquals(2, parts.length);
    assertEquals("HOSTNAME=h1", parts[1].toString());
    assertEquals("USER=bob HOSTNAME=h1", list.toString());
    // Unknown kinds, an INTERNET host name instead of an address, a bare ten-digit number (unlike
    // the twelve-digit form parsed later) and empty quotes all give null instead of throwing.
    assertNull(HostId.fromText("NOSUCHKIND=1", MGR));
    assertNull(HostId.fromText("INTERNET=some.host.name", MGR));
    assertNull(HostId.fromText("0123456789", MGR));
    assertNull(HostId.fromText("\"\"", MGR));
  }

  /**
   * Signs a one-line licence with MGR and requires that it parse without errors, so the first
   * option line is the FEATURE carrying the given HOSTID.
   */
  static LicenseFeature feature(String hostId) throws Exception {
    String line = "FEATURE f1 hostvendor 1.0 permanent uncounted HOSTID=" + hostId;
    LicenseFile file = new LicenseFile(new StringReader(TestVendor.sign(line, MGR) + "\n"), "t.lic", MGR);
    assertEquals(Collections.emptyList(), file.getErrors());
    return (LicenseFeature)file.getOptionLines().getFirst();
  }

  @Test
  void hostCheckOfFeatureLinePassesOrRefuses() throws Exception {
    // The running user's name passes. The list passes even with a null environment because its ANY
    // member matches, and a foreign user alone is refused with -9/3035.
    ConnectionBase.verifyEntry(feature("USER=" + USER), MGR, new DefaultClientEnvironment(), null);
    ConnectionBase.verifyEntry(feature("\"USER=nobody_x ANY\""), MGR, null, null);
    LicenseFeature other = feature("USER=nobody_x");
    assertCode(-9, 3035, () -> ConnectionBase.verifyEntry(other, MGR, new DefaultClientEnvironment(), null));
  }

  @Test
  void findFeaturesGivesThisMachinesValues() throws Exception {
    // Overriding the user name makes the USER result independent of who runs the build.
    ClientEnvironment env = new DefaultClientEnvironment() {
      @Override
      public String getUserName() {
        return "alice";
      }
    };
    // Kind code 4 yields USER=alice and code 5 the local host name; code 10 yields no value in
    // this environment.
    HostId[] users = HostId.findFeatures(4, MGR, env);
    assertEquals(1, users.length);
    assertEquals("USER=alice", users[0].toString());
    assertEquals(InetAddress.getLocalHost().getHostName(), HostId.findFeatures(5, MGR, env)[0].getValue());
    assertEquals(0, HostId.findFeatures(10, MGR, env).length);
  }

  /**
   * Vendor kind whose code and name are chosen per case. It never matches this machine, and parse
   * returns itself for text starting with its name and "=", otherwise it throws -503/1.
   */
  static class Vendor extends HostBoundLicense {
    final int code;
    final String name;

    Vendor(int code, String name) {
      this.code = code;
      this.name = name;
    }

    public boolean isUsable() {
      return false;
    }

    public HostId parse(String text) {
      if (!text.startsWith(name + "=")) {
        throw new LicenseException(-503, 1);
      }
      return this;
    }

    public int getCode() {
      return code;
    }

    public String getName() {
      return name;
    }

    public HostId[] getChildren() {
      return new HostId[0];
    }

    public Object getValue() {
      return null;
    }
  }

  @Test
  void registerToAddsVendorKind() {
    LicenseManager mgr = TestVendor.manager("hostvendor");
    // Codes below 1000 are refused with 7001, and the name of a built-in kind such as USER with
    // 7002, both under -504.
    assertCode(-504, 7001, () -> mgr.registerTo(new Vendor(999, "LOWKIND")));
    assertCode(-504, 7002, () -> mgr.registerTo(new Vendor(1000, "USER")));
    Vendor vendor = new Vendor(1000, "VKIND");
    mgr.registerTo(vendor);
    // fromText returns the registered object itself for VKIND=42, not a copy.
    assertSame(vendor, HostId.fromText("VKIND=42", mgr));
    // A second registration with code 1000 and another name is refused with 7009.
    assertCode(-504, 7009, () -> mgr.registerTo(new Vendor(1000, "VKIND2")));
  }

  @Test
  void kindsThisMachineHasMatchOnlyItsValues() throws Exception {
    // ANY and DEMO match. USER matches the upper-cased name as well. DISPLAY=JavaDisplay matches
    // the default environment, and HOSTNAME matches the local host name.
    assertUsable(true, "ANY", "DEMO", "USER=" + USER.toUpperCase(), "DISPLAY=JavaDisplay",
        "HOSTNAME=" + InetAddress.getLocalHost().getHostName());
    assertUsable(false, "USER=nobody_x", "DISPLAY=:99", "HOSTNAME=no-such-host-x", "INTERNET=127.0.0.1", "INTERNET=0.*.*.*",
        "ETHER=000000000001", "000000000001", "ID=000000000001");
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      byte[] mac = ni.getHardwareAddress();
      // new BigInteger(1, mac) reads the six bytes as an unsigned number, so signum is 0 only for
      // an all-zero address, which is skipped.
      if (mac != null && mac.length == 6 && new BigInteger(1, mac).signum() != 0) {
        // Formatter prints a negative byte such as -1 as FF, giving twelve upper-case digits such
        // as 0A1B2C3D4E5F; both the ETHER= and the bare form must match.
        String hex = String.format("%02X%02X%02X%02X%02X%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
        assertUsable(true, "ETHER=" + hex, hex);
      }
      for (InetAddress address : Collections.list(ni.getInetAddresses())) {
        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
          String ip = address.getHostAddress();
          assertUsable(true, "INTERNET=" + ip, "INTERNET=" + ip.substring(0, ip.indexOf('.')) + ".*.*.*");
        }
      }
    }
    // The ID kind is checked only when SystemInfo reports a system id.
    String id = ro.evvono.dvt.flclient.impl.SystemInfo.getInstance().getSystemId();
    if (id != null) {
      assertUsable(true, "ID=" + id);
    }
  }

  @Test
  void listAndCompositeForms() throws Exception {
    String host = InetAddress.getLocalHost().getHostName();
    // A space-separated list matches when any member does, while COMPOSITE needs every
    // comma-separated part to match.
    assertUsable(true, "USER=nobody_x HOSTNAME=" + host, "COMPOSITE=USER=" + USER + ",HOSTNAME=" + host);
    assertUsable(false, "USER=nobody_x HOSTNAME=no-such-host-x", "COMPOSITE=USER=" + USER + ",HOSTNAME=no-such-host-x");
  }

  @Test
  void kindsThisMachineCannotHaveNeverMatch() {
    // These kinds parse but never match here, and VDH has no children.
    assertUsable(false, "VDH=1234", "KIND51=abc", "KIND503=x");
    assertEquals(0, parse("VDH=1234").getChildren().length);
  }
}
