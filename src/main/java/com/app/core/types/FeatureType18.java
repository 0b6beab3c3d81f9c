/*
 * Code 18, KIND18=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType18 extends FeatureType {
  public FeatureType18() {
    super(18, "KIND18", NONE);
  }
}
