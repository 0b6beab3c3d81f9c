/*
 * Code 8, ETHER=12 hex digits, compared with this machine's hardware addresses.
 */
package com.app.core.types;

/** ETHER=12 hex digits: a hardware address of this machine. */
public final class FeatureType08 extends FeatureType {
  public FeatureType08() {
    super(8, "ETHER", ETHER);
  }
}
