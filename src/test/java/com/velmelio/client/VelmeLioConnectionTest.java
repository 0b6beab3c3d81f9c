/*
 * Tests VelmeLioConnection against a StandInServer started on a free loopback port in a chosen
 * mode. It covers parsing of port@host specs, names and candidates fetched from the server,
 * refused checkouts with and without failover, and the host id sent in the vendor query. It also
 * covers a licence file that falls through to its SERVER line, the default-port scan when nothing
 * listens, and the redirect, secure-header, heartbeat and notification branches. Each test starts
 * at most one server into the shared field, and the @AfterEach hook closes it.
 */
package com.velmelio.client;

import static org.junit.jupiter.api.Assertions.*;

import com.app.core.ConnectionBase;
import com.app.core.DefaultClientEnvironment;
import com.app.core.FeatureInfo;
import com.app.core.FeatureKey;
import com.app.core.HostId;
import com.app.core.LicenseException;
import com.app.core.LicenseSession;
import com.app.core.MultiLicenseException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import licenseserver.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import ro.evvono.dvt.flclient.impl.LicenseManager;
import ro.evvono.dvt.flclient.impl.SystemInfo;
import testsupport.TestVendor;

/** Issue 7: checkout through a licence server, against the stand-in on free loopback ports. */
@Timeout(60)
class VelmeLioConnectionTest {
  static final String V = "acmevend";
  static final LicenseManager mgr = TestVendor.manager(V);
  @TempDir Path dir;
  StandInServer server;

  static {
    // The timeout is set in a static block so it is in place before any connection is made, which
    // keeps waits on an unresponsive server well inside the 60-second class timeout.
    System.setProperty("VELMELIO_TIMEOUT", "5000");
  }

  @AfterEach
  void stop() throws Exception {
    if (server != null) {
      // Closing the server frees its port before the next test.
      server.close();
    }
  }

  static String feat(String name, String ver, String extra) {
    return TestVendor.sign("FEATURE " + name + " " + V + " " + ver + " permanent uncounted NOTICE=t" + extra, mgr);
  }

  StandInServer start(int mode, String... lines) throws Exception {
    // Port 0 lets the server pick a free port, which getPort reads back; the lines are joined into
    // one text that ends in a newline.
    server = new StandInServer(0, String.join("\n", lines) + "\n", mode);
    return server;
  }

  static VelmeLioConnection conn(int port) {
    // The spec has the form port@host, and the third argument is left null.
    return new VelmeLioConnection(port + "@127.0.0.1", mgr, null);
  }

  static void assertCodes(LicenseException e, int error, int detail) {
    assertEquals(error + "," + detail, e.getErrorCode() + "," + e.getDetailCode());
  }

  static LicenseException refusal(ConnectionBase c, String name, boolean failover) {
    LicenseSession s = new LicenseSession(new FeatureKey(name, "1.0"), new ConnectionBase[] {c});
    if (failover) {
      s.enableFailover();
    }
    return assertThrows(LicenseException.class, s::activate);
  }

  @Test
  void job1SpecErrors() {
    // A space in the host, or a bare port with no @, gives -14, 3032.
    assertCodes(assertThrows(LicenseException.class, () -> new VelmeLioConnection("1@a b", mgr, null)), -14, 3032);
    assertCodes(assertThrows(LicenseException.class, () -> new VelmeLioConnection("27000", mgr, null)), -14, 3032);
    // An & in the spec gives -526, 3079, two comma-separated entries give -14, 3033, and a
    // non-numeric port gives -500, 3034.
    assertCodes(assertThrows(LicenseException.class, () -> new VelmeLioConnection("1@a&b", mgr, null)), -526, 3079);
    assertCodes(assertThrows(LicenseException.class, () -> new VelmeLioConnection("1@a,2@b", mgr, null)), -14, 3033);
    assertCodes(assertThrows(LicenseException.class, () -> new VelmeLioConnection("x1@a", mgr, null)), -500, 3034);
    // Three comma-separated entries are accepted, and getTypeName returns the spec unchanged.
    assertEquals("1@a,2@b,3@c", new VelmeLioConnection("1@a,2@b,3@c", mgr, null).getTypeName());
  }

  // a counted line, signed as a vendor signs it: together with the file's SERVER line
  static String counted(String srv, String kw, String name, String ver, int count) {
    // The SERVER and VENDOR header is prefixed so the signature covers the line in that server's
    // context, then substring removes the header again and leaves only the FEATURE or INCREMENT
    // line.
    return TestVendor.sign(srv + kw + " " + name + " " + V + " " + ver + " permanent " + count + " HOSTID=ANY", mgr).substring(srv.length());
  }

  @Test
  void job2NamesAndPagedLookups() throws Exception {
    String srv = "SERVER 127.0.0.1 ANY\nVENDOR " + V + "\n";
    // Only the first line carries srv, so the served text has a single SERVER and VENDOR header; A
    // appears twice, once as a FEATURE and once as an INCREMENT.
    start(3, srv + counted(srv, "FEATURE", "A", "1.0", 4), counted(srv, "INCREMENT", "A", "2.0", 2), counted(srv, "FEATURE", "B", "1.0", 1));
    VelmeLioConnection c = conn(server.getPort());
    assertEquals(Set.of("A", "B"), new HashSet(Arrays.asList(c.getNames())));
    FeatureInfo[] found = c.findCandidates("A");
    // Both the FEATURE and the INCREMENT line for A come back as candidates.
    assertEquals(2, found.length);
    assertEquals(Set.of("1.0", "2.0"), Set.of(found[0].getVersionString(), found[1].getVersionString()));
    assertNull(c.findCandidates("C"));
  }

  @Test
  void job3CheckoutIsRefused() throws Exception {
    start(3, feat("A", "1.0", ""));
    VelmeLioConnection c = conn(server.getPort());
    // Mode 3 refuses every checkout: a served name gives -4 and an unknown name gives -5, both
    // with detail 3027.
    assertCodes(refusal(c, "A", false), -4, 3027);
    assertCodes(refusal(c, "NONE", false), -5, 3027);
    int before = server.checkouts;
    assertCodes(refusal(c, "A", true), -4, 3027);
    // With failover on, a refused served feature is requested a second time, so the server's count
    // rises by two.
    assertEquals(before + 2, server.checkouts, "the failover attempt is made");
  }

  @Test
  void job3VendorQueryGetsThisMachinesHostId() throws Exception {
    HostId[] users = HostId.findFeatures(4, mgr, new DefaultClientEnvironment());
    // The test is skipped when this machine has no host id of type 4.
    Assumptions.assumeTrue(users != null && users.length > 0);
    start(3, feat("NL", "1.0", " HOSTID=USER=nobody-zq"));
    assertCodes(refusal(conn(server.getPort()), "NL", false), -4, 3027);
    // The server records what the vendor query sent, and that must equal this machine's first host
    // id of that type.
    assertEquals(users[0].toString(), server.vendorReply);
  }

  @Test
  void job4LicenceFileTriesTheServerAfterItsLines() throws Exception {
    start(3, feat("REMOTE", "1.0", ""));
    Path p = dir.resolve("s.lic");
    // The file's SERVER line points at the running server, and its only local line has a future
    // START date.
    Files.writeString(p, "SERVER 127.0.0.1 ANY " + server.getPort() + "\nVENDOR " + V + "\n"
        + feat("LOCAL", "1.0", " START=1-jan-2999") + "\n");
    LicenseFileSource src = new LicenseFileSource(p.toString(), mgr, SystemInfo.getInstance());
    LicenseException e = refusal(src, "LOCAL", false);
    LicenseException[] causes = e instanceof MultiLicenseException ? ((MultiLicenseException) e).getCauses() : new LicenseException[] {e};
    Set codes = new HashSet();
    for (LicenseException x : causes) {
      codes.add(x.getErrorCode() + "," + x.getDetailCode());
    }
    // The local line's -31, 3040 and the server's -5, 3027 both appear; the server holds only
    // REMOTE, hence -5 for LOCAL.
    assertEquals(Set.of("-31,3040", "-5,3027"), codes);
    // Exactly one checkout reaches the server, after the local line has been refused.
    assertEquals(1, server.checkouts);
  }

  @Test
  void job5NothingListeningTriesTheDefaultPorts() {
    // The test is aborted if any of ports 27000 to 27009 accepts a connection, since a listener
    // there would answer the scan.
    for (int port = 27000; port <= 27009; port++) {
      try (Socket s = new Socket()) {
        s.connect(new InetSocketAddress("localhost", port), 500);
        Assumptions.abort("port " + port + " is in use");
      } catch (java.io.IOException expected) {
      }
    }
    // A spec with nothing before the @ makes the connection scan the default ports; with nothing
    // listening, getNames fails with -15, 3002.
    VelmeLioConnection c = new VelmeLioConnection("@localhost", mgr, null);
    assertCodes(assertThrows(LicenseException.class, c::getNames), -15, 3002);
  }

  @Test
  void protocolBranches() throws Exception {
    // redirect: the first port names the vendor port; the vendor port answers directly
    start(4, feat("A", "1.0", ""), feat("B", "1.0", ""));
    // Mode 4 adds a vendor port; connecting to it directly gives the names without a redirect.
    VelmeLioConnection direct = conn(server.getVendorPort());
    assertEquals(2, direct.getNames().length);
    assertEquals(0, server.redirects);
    VelmeLioConnection c = conn(server.getPort());
    assertEquals(2, c.getNames().length);
    // Through the main port the server redirects once to the vendor port.
    assertEquals(1, server.redirects);
    // codec mode 4: the second header goes over the secure codec; after the key handshake the
    // scrambled refusal still reads
    assertEquals(2, server.secureHeaders);
    assertCodes(refusal(c, "A", false), -4, 3027);
    assertCodes(refusal(c, "NONE", false), -5, 3027);
    // keepalive: a heartbeat is answered with a keep-alive, which marks the server's last response
    assertEquals(0, c.getLastResponseTime());
    c.runHeartbeatCheck();
    long deadline = System.currentTimeMillis() + 10000;
    // The loop polls every 20 ms for up to 10 s, because the keep-alive answer to the heartbeat
    // arrives asynchronously.
    while (c.getLastResponseTime() == 0 && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertTrue(c.getLastResponseTime() > 0);
    // notification: one about A leaves B accepted and makes A not accepted
    server.notifyClients("A", "");
    // The pause gives the connection time to receive the notification before accepts is checked.
    Thread.sleep(200);
    assertTrue(c.accepts(new FeatureKey("B", "1.0")));
    assertFalse(c.accepts(new FeatureKey("A", "1.0")));
    // accepts is false once after the notification for A and true on the next call, so the first
    // check uses up the notification.
    assertTrue(c.accepts(new FeatureKey("A", "1.0")));
  }
}
