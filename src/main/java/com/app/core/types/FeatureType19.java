/*
 * Code 19, KIND19=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType19 extends FeatureType {
  public FeatureType19() {
    super(19, "KIND19", NONE);
  }
}
