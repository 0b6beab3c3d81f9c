/*
 * Code 14, KIND14=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType14 extends FeatureType {
  public FeatureType14() {
    super(14, "KIND14", NONE);
  }
}
