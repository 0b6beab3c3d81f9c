/*
 * Code 45, KIND45=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType45 extends FeatureType {
  public FeatureType45() {
    super(45, "KIND45", NONE);
  }
}
