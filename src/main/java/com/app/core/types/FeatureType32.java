/*
 * Code 32, KIND32=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType32 extends FeatureType {
  public FeatureType32() {
    super(32, "KIND32", NONE);
  }
}
