package com.app.core;

import com.tellenix.feature.LicenseFeature;

/**
 * Exposes the inherited feature fields through final overrides, so subclasses cannot change them.
 * Each getter only delegates to the superclass.
 */
public final class FeatureInfo extends LicenseFeature {
  private ConnectionBase connection;

  public FeatureInfo(ConnectionBase connection) {
    this.connection = connection;
  }

  @Override
  public final String getName() {
    return super.getName();
  }

  @Override
  public final boolean isFeatureLine() {
    return super.isFeatureLine();
  }

  /**
   * Always the negation of the superclass isFeatureLine, never computed on its own.
   */
  @Override
  public final boolean isNotFeatureLine() {
    return !super.isFeatureLine();
  }

  @Override
  public final String getVendor() {
    return super.getVendor();
  }

  @Override
  public final String getExpirationString() {
    return super.getExpirationString();
  }

  @Override
  public final int getCount() {
    return super.getCount();
  }

  @Override
  public final String getCountString() {
    return super.getCountString();
  }

  @Override
  public final String getCode() {
    return super.getCode();
  }

  @Override
  public final String getSign() {
    return super.getSign();
  }

  @Override
  public final String getSign2() {
    return super.getSign2();
  }

  @Override
  public final String getIssuer() {
    return super.getIssuer();
  }

  @Override
  public final String getSerialNumber() {
    return super.getSerialNumber();
  }

  @Override
  public final String getIssuedString() {
    return super.getIssuedString();
  }

  @Override
  public final String[] getSupersedes() {
    return super.getSupersedes();
  }

  @Override
  public final String[] getPlatforms() {
    return super.getPlatforms();
  }
}
