/*
 * Code 41, KIND41=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType41 extends FeatureType {
  public FeatureType41() {
    super(41, "KIND41", NONE);
  }
}
