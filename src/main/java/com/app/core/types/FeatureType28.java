/*
 * Code 28, KIND28=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType28 extends FeatureType {
  public FeatureType28() {
    super(28, "KIND28", NONE);
  }
}
