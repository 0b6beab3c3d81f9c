/*
 * Code 502, KIND502=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType50 extends FeatureType {
  public FeatureType50() {
    super(502, "KIND502", NONE);
  }
}
