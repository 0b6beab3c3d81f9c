/*
 * Code 37, KIND37=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType37 extends FeatureType {
  public FeatureType37() {
    super(37, "KIND37", NONE);
  }
}
