/*
 * Code 27, KIND27=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType27 extends FeatureType {
  public FeatureType27() {
    super(27, "KIND27", NONE);
  }
}
