/*
 * Code 36, KIND36=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType36 extends FeatureType {
  public FeatureType36() {
    super(36, "KIND36", NONE);
  }
}
