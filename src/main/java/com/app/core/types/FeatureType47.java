/*
 * Code 51, KIND51=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType47 extends FeatureType {
  public FeatureType47() {
    super(51, "KIND51", NONE);
  }
}
