/*
 * Unnamed ETHER kind, code 1: a bare 12-hex-digit value matched against interface addresses.
 */
package com.app.core.types;

/** A bare 12-hex-digit host id: a hardware address of this machine. */
public final class FeatureType01 extends FeatureType {
  public FeatureType01() {
    super(1, null, ETHER);
  }
}
