/*
 * Code 34, KIND34=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType34 extends FeatureType {
  public FeatureType34() {
    super(34, "KIND34", NONE);
  }
}
