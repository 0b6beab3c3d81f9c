/*
 * Code 24, KIND24=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType24 extends FeatureType {
  public FeatureType24() {
    super(24, "KIND24", NONE);
  }
}
