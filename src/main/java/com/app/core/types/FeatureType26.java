/*
 * Code 26, KIND26=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType26 extends FeatureType {
  public FeatureType26() {
    super(26, "KIND26", NONE);
  }
}
