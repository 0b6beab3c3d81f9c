/*
 * Code 23, KIND23=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType23 extends FeatureType {
  public FeatureType23() {
    super(23, "KIND23", NONE);
  }
}
