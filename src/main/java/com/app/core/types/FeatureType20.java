/*
 * Code 20, KIND20=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType20 extends FeatureType {
  public FeatureType20() {
    super(20, "KIND20", NONE);
  }
}
