/*
 * Code 7, INTERNET=a.b.c.d with * allowed, matched against non-loopback IPv4 addresses.
 */
package com.app.core.types;

/** INTERNET=a.b.c.d: an IPv4 address of this machine, * for any number. */
public final class FeatureType07 extends FeatureType {
  public FeatureType07() {
    super(7, "INTERNET", INTERNET);
  }
}
