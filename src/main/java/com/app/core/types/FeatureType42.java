/*
 * Code 42, KIND42=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType42 extends FeatureType {
  public FeatureType42() {
    super(42, "KIND42", NONE);
  }
}
