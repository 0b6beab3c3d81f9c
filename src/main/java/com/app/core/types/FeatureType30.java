/*
 * Code 30, KIND30=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType30 extends FeatureType {
  public FeatureType30() {
    super(30, "KIND30", NONE);
  }
}
