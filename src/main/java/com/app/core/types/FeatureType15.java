/*
 * Code 15, KIND15=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType15 extends FeatureType {
  public FeatureType15() {
    super(15, "KIND15", NONE);
  }
}
