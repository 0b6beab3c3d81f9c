/*
 * Checks FeatureKey's constructor. A thirty-character name and version "2.5" are kept exactly as
 * given. A null, empty or 31-character name fails with -42/7015, and versions such as "x.y" or
 * "1.abc" fail with -77.
 */
package com.app.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Issue 6, job 5: the feature name and version of a request. */
class FeatureKeyTest {
  @Test
  void nameOfOneToThirtyCharactersAndAValidVersion() {
    String thirty = "F".repeat(30);
    FeatureKey k = new FeatureKey(thirty, "2.5");
    assertEquals(thirty, k.getFeatureName());
    assertEquals("2.5", k.getVersion());
    // thirty + "F" is 31 characters, one more than the accepted name.
    for (String bad : new String[] {null, "", thirty + "F"}) {
      LicenseException e = assertThrows(LicenseException.class, () -> new FeatureKey(bad, "1.0"));
      assertEquals(-42, e.getErrorCode());
      assertEquals(7015, e.getDetailCode());
    }
    for (String bad : new String[] {"x.y", "1.abc"}) {
      assertEquals(-77, assertThrows(LicenseException.class, () -> new FeatureKey("F", bad)).getErrorCode());
    }
  }
}
