/*
 * Code 43, KIND43=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType43 extends FeatureType {
  public FeatureType43() {
    super(43, "KIND43", NONE);
  }
}
