/*
 * Builds a LicenseSession for one FeatureKey over a single LicenseFileSource, which reads the
 * named file with the vendor manager and this machine's SystemInfo, and then activates it. On
 * success it prints the checked-out feature's name and releases the checkout again. Any
 * LicenseException along the way is printed as a refusal instead of ending the program with a
 * stack trace.
 */
package example;

import com.app.core.ConnectionBase;
import com.app.core.FeatureKey;
import com.app.core.LicenseException;
import com.app.core.LicenseSession;
import com.app.core.crypto.EcdsaPublicKey;
import com.velmelio.client.LicenseFileSource;

import ro.evvono.dvt.flclient.impl.LicenseManager;
import ro.evvono.dvt.flclient.impl.SystemInfo;

/**
 * Checks a feature out of a licence file: java example.CheckoutExample FILE FEATURE [VERSION].
 * A vendor fills ExampleManager with its own key data and page keys; this one ships none, so
 * LicenseBase's constructor refuses it and the error is printed.
 */
public class CheckoutExample {

  /** The vendor's manager, here without key data. */
  static class ExampleManager extends LicenseManager {
    public String getKey() { return "example"; }
    public int[] getSeeds() { return new int[4]; }
    public int[] getChecks() { return new int[4]; }
    public int[] getSalt() { return new int[4]; }
    public int getSlots() { return 3; }
    public EcdsaPublicKey getPage(int i) { return null; }
  }

  public static void main(String[] args) {
    try {
      LicenseManager manager = new ExampleManager();
      // The version defaults to "1.0" when only two arguments are given; with fewer than two,
      // args[1] throws ArrayIndexOutOfBoundsException, which the catch below does not cover.
      LicenseSession session = new LicenseSession(new FeatureKey(args[1], args.length > 2 ? args[2] : "1.0"),
          new ConnectionBase[] { new LicenseFileSource(args[0], manager, SystemInfo.getInstance()) });
      if (session.activate()) {
        System.out.println("checked out: " + session.getInfo().getName());
        session.release();
      }
    } catch (LicenseException e) {
      System.out.println("refused: " + e.getMessage());
    }
  }
}
