package com.app.core;

/**
 * Adds a feature name, a numeric code, a vendor and a key; only the key has a getter.
 */
public final class FeatureLicenseException extends LicenseException {
  private int code;
  private String name;
  private String vendor;
  private String key;

  public FeatureLicenseException(int errorCode, int detailCode, String name, int code, String vendor, String key) {
    super(errorCode, detailCode);
    this.code = code;
    this.vendor = vendor;
    this.name = name;
    this.key = key;
  }

  public final String getKey() {
    return this.key;
  }
}
