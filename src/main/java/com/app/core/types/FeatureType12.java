/*
 * Code 12, KIND12=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType12 extends FeatureType {
  public FeatureType12() {
    super(12, "KIND12", NONE);
  }
}
