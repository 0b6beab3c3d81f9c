/*
 * Code 22, KIND22=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType22 extends FeatureType {
  public FeatureType22() {
    super(22, "KIND22", NONE);
  }
}
