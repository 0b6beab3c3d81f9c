/*
 * Code 33, KIND33=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType33 extends FeatureType {
  public FeatureType33() {
    super(33, "KIND33", NONE);
  }
}
