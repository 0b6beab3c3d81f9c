/*
 * Code 38, KIND38=any non-empty value; isUsable always returns false.
 */
package com.app.core.types;

/** A kind this machine cannot have. */
public final class FeatureType38 extends FeatureType {
  public FeatureType38() {
    super(38, "KIND38", NONE);
  }
}
