/*
 * Code 25, KIND25=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType25 extends FeatureType {
  public FeatureType25() {
    super(25, "KIND25", NONE);
  }
}
