/*
 * Code 16, KIND16=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType16 extends FeatureType {
  public FeatureType16() {
    super(16, "KIND16", NONE);
  }
}
