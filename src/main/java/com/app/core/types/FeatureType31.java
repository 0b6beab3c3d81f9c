/*
 * Code 31, KIND31=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType31 extends FeatureType {
  public FeatureType31() {
    super(31, "KIND31", NONE);
  }
}
