/*
 * Code 10, VDH=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** VDH=value: vendor defined; this machine cannot check it. */
public final class FeatureType10 extends FeatureType {
  public FeatureType10() {
    super(10, "VDH", NONE);
  }
}
