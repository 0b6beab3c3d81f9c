/*
 * Code 301, KIND301=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType49 extends FeatureType {
  public FeatureType49() {
    super(301, "KIND301", NONE);
  }
}
