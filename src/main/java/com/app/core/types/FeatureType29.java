/*
 * Code 29, KIND29=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType29 extends FeatureType {
  public FeatureType29() {
    super(29, "KIND29", NONE);
  }
}
