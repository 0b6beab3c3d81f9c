package com.app.core;

import com.tellenix.feature.VersionNumber;

import java.util.Hashtable;

public final class FeatureKey {
  private Hashtable properties;

  /**
   * Names must be 1 to 30 characters. Otherwise error (-42, 7015) is thrown, unchecked at compile
   * time.
   */
  public FeatureKey(String featureName, String version) {
    if (featureName != null && featureName.length() > 0 && featureName.length() <= 30) {
      // created only to check the version string
      new VersionNumber(version);
      // The version is stored as passed, not in the VersionNumber form. A null value cannot be
      // stored, since Hashtable rejects null values.
      this.properties = new Hashtable();
      this.properties.put("FEATURENAME", featureName);
      this.properties.put("VERSION", version);
    } else {
      throw sneakyThrow(new LicenseException(-42, 7015));
    }
  }

  public final String getFeatureName() {
    return (String)this.properties.get("FEATURENAME");
  }

  public final String getVersion() {
    return (String)this.properties.get("VERSION");
  }

  public final String getIdentifier() {
    return (String)this.properties.get("IDENTIFIER");
  }

  /**
   * Values are joined by commas; an identifier that was never stored prints as null.
   */
  @Override
  public final String toString() {
    return this.getFeatureName() + "," + this.getVersion() + "," + this.getIdentifier();
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
