/*
 * Code 40, KIND40=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType40 extends FeatureType {
  public FeatureType40() {
    super(40, "KIND40", NONE);
  }
}
